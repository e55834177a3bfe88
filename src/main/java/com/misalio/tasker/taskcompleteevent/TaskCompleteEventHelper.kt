/*
 * Names the runner, input and output classes of the task-complete event so the plugin library can
 * build them by reflection. The output class also serves as the update type the runner receives
 * when the event fires.
 */
package com.misalio.tasker.taskcompleteevent

import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelper

class TaskCompleteEventHelper(config: TaskerPluginConfig<TaskerCompleteEventInput>) :
    TaskerPluginConfigHelper<TaskerCompleteEventInput, TaskerCompleteEventOutput, TaskerCompleteEventRunner>(
        config
    ) {
    override val runnerClass: Class<TaskerCompleteEventRunner> = TaskerCompleteEventRunner::class.java
    override val inputClass: Class<TaskerCompleteEventInput> = TaskerCompleteEventInput::class.java
    override val outputClass: Class<TaskerCompleteEventOutput> = TaskerCompleteEventOutput::class.java
}
