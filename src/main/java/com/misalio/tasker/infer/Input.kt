/*
 * Declares the sysprompt and prompt inputs. infosForTasker keeps the flagged ones, which the
 * activity registers.
 */
package com.misalio.tasker.infer

private val infos = InfosFromMainApp().apply {
    addAll(
        arrayOf(
            InfoFromMainApp("sysprompt", "System prompt", hasTaskerVariable = true),
            InfoFromMainApp("prompt", "Prompt", hasTaskerVariable = true)
        )
    )
}

val infosForTasker
    get() = infos.filter { it.hasTaskerVariable }
