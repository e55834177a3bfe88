package com.misalio.tasker.taskcompleteevent

import android.view.LayoutInflater
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.misalio.databinding.ActivityConfigNewInferTaskBinding
import com.misalio.tasker.ActivityConfigTasker

class ActivityConfigTaskCompleteEvent :
    ActivityConfigTasker<TaskerCompleteEventInput, TaskerCompleteEventOutput, TaskerCompleteEventRunner, TaskCompleteEventHelper, ActivityConfigNewInferTaskBinding>() {
    /**
     * This is never reassigned, so isConfigurable() always returns false.
     */
    private var isConfigurable = false
    /**
     * The event input has no fields, so an empty instance is all that is ever sent.
     */
    override val inputForTasker: TaskerInput<TaskerCompleteEventInput> =
        TaskerInput<TaskerCompleteEventInput>(TaskerCompleteEventInput())

    override fun isConfigurable(): Boolean {
        return isConfigurable
    }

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
        val binding = ActivityConfigNewInferTaskBinding.inflate(layoutInflater)
        return binding
    }
}
