/*
 * Describes the data delivered when a task completes: its ID and its output text. Each field is
 * both a stored input field and a Tasker output variable read through its getter, and the null
 * defaults give a no-argument constructor.
 */
package com.misalio.tasker.taskcompleteevent

import com.joaomgcd.taskerpluginlibrary.input.TaskerInputField
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputRoot
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputObject
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputVariable

@TaskerInputRoot
@TaskerOutputObject
class TaskerCompleteEventOutput @JvmOverloads constructor(
    @field:TaskerInputField(key = "taskid")
    @get:TaskerOutputVariable(name = "taskid", htmlLabelResIdName = "Task Id", labelResIdName = "Task Id")
    val taskid: String? = null,

    @field:TaskerInputField(key = "output")
    @get:TaskerOutputVariable(name = "output", htmlLabelResIdName = "Task Output", labelResIdName = "Task Output")
    val output: String? = null
)
