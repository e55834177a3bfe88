/*
 * Carries the one result of creating an inference task, which Tasker reads through the getter as
 * the variable taskId.
 */
package com.misalio.tasker.infer

import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputObject
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputVariable

@TaskerOutputObject
class NewInferTaskOutput(
    @get:TaskerOutputVariable("taskId", htmlLabelResIdName = "Unique task ID for the newly created inference task", labelResIdName = "Unique task ID for the newly created inference task") var output: String?
)
