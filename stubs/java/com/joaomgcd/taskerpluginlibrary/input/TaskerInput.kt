// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): a plug-in's input.
package com.joaomgcd.taskerpluginlibrary.input

@Target(AnnotationTarget.CLASS)
annotation class TaskerInputRoot

/** Saves the field in Tasker's bundle under [key]; its label is the string resource [labelResIdName]. */
@Target(AnnotationTarget.FIELD)
annotation class TaskerInputField(val key: String, val labelResIdName: String = "")

/** An input added at config time, e.g. with a Tasker variable ("%name") as [value]. */
class TaskerInputInfo(val key: String, val label: String?, val description: String?, val ignoreInStringBlurb: Boolean, val value: Any?)

class TaskerInputInfos : ArrayList<TaskerInputInfo>() {
    fun getByKey(key: String) = firstOrNull { it.key == key }
}

class TaskerInput<TInput>(val regular: TInput, val dynamic: TaskerInputInfos = TaskerInputInfos())
