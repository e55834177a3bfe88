package com.misalio.tasker.taskcompleteevent

import android.view.LayoutInflater
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.misalio.databinding.ActivityConfigNewInferTaskBinding
import com.misalio.tasker.ActivityConfigTasker

class ActivityConfigTaskCompleteEvent :
    ActivityConfigTasker<TaskerCompleteEventInput, TaskerCompleteEventOutput, TaskerCompleteEventRunner, TaskCompleteEventHelper, ActivityConfigNewInferTaskBinding>() {
    /**
     * The event has nothing to set, so the screen finishes for Tasker at once.
     */
    override val isConfigurable = false
    /**
     * The event input has no fields, so an empty instance is all that is ever sent.
     */
    override val inputForTasker: TaskerInput<TaskerCompleteEventInput> =
        TaskerInput<TaskerCompleteEventInput>(TaskerCompleteEventInput())

    override fun getNewHelper(config: TaskerPluginConfig<TaskerCompleteEventInput>): TaskCompleteEventHelper {
        return TaskCompleteEventHelper(config)
    }

    // The event has no input fields, so there is nothing to restore.
    override fun assignFromInput(input: TaskerInput<TaskerCompleteEventInput>) {
    }

    /**
     * This screen reuses the infer-task binding, and assignFromInput restores nothing into it.
     */
    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityConfigNewInferTaskBinding {
        return ActivityConfigNewInferTaskBinding.inflate(layoutInflater)
    }
}
