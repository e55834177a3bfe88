/*
 * Input list; @JvmName avoids clashing with the JVM remove(int) behind removeAt.
 */
package com.misalio.tasker.infer

class InfosFromMainApp: ArrayList<InfoFromMainApp>() {
    @JvmName("removeEntry")
    fun remove(i: Int): InfoFromMainApp {
        return this.removeAt(i)
    }
    public override val size: Int get() = super.size
}
