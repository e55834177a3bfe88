/*
 * Result of the action. The library exposes the two fields as the Tasker variables %time_taken and
 * %result, with labels from the string resources of those names.
 */
package com.misalio.tasker.infer

import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputObject
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputVariable

@TaskerOutputObject
class InferInBackgroundOutput(
    @get:TaskerOutputVariable(
        name = "time_taken",
        labelResIdName = "time_taken",
        htmlLabelResIdName = "time_taken_description",
    )
    var timeTaken: Long?,
    @get:TaskerOutputVariable(
        name = "result",
        labelResIdName = "result",
        htmlLabelResIdName = "result_description",
    )
    var result: String?,
)
