/*
 * Fires the task-complete event. The update sent with the event is reported back as a satisfied
 * condition, so its taskid and output become the event's Tasker variables.
 */
package com.misalio.tasker.taskcompleteevent

import android.content.Context
import com.joaomgcd.taskerpluginlibrary.condition.TaskerPluginRunnerConditionEvent
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultCondition
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultConditionSatisfied

class TaskerCompleteEventRunner :
    TaskerPluginRunnerConditionEvent<TaskerCompleteEventInput, TaskerCompleteEventOutput, TaskerCompleteEventOutput>() {
    override fun getSatisfiedCondition(
        context: Context,
        input: TaskerInput<TaskerCompleteEventInput>,
        update: TaskerCompleteEventOutput?
    ): TaskerPluginResultCondition<TaskerCompleteEventOutput> {
        // Ignores the input, which has no fields, and always reports the condition as satisfied,
        // passing the update on as given, even when it is null.
        return TaskerPluginResultConditionSatisfied(context, update)
    }
}
