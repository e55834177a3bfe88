// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): a plug-in's output variables.
package com.joaomgcd.taskerpluginlibrary.output

@Target(AnnotationTarget.CLASS)
annotation class TaskerOutputObject

/** Hands the getter's value to Tasker as the variable %[name]. */
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
annotation class TaskerOutputVariable(val name: String, val labelResIdName: String = "", val htmlLabelResIdName: String = "")

/** Tasker's relevant variables, one "%name\nlabel\nhtml label" line each. */
class TaskerOutputsForConfig : ArrayList<String>()
