/*
 * Names one dynamic input; hasTaskerVariable decides whether it is exposed.
 */
package com.misalio.tasker.infer

class InfoFromMainApp(val name: String, val desc: String, val hasTaskerVariable: Boolean = false) {}
