/*
 * Tells the plugin library which runner, input and output classes this action uses. The activity
 * creates one through getNewHelper.
 */
package com.misalio.tasker.infer

import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelper

class InferInBackgroundHelper(config: TaskerPluginConfig<NewInferTaskInput>): TaskerPluginConfigHelper<NewInferTaskInput, InferInBackgroundOutput, InferInBackgroundRunner>(config) {
    override val runnerClass: Class<InferInBackgroundRunner> get() = InferInBackgroundRunner::class.java
    override val inputClass: Class<NewInferTaskInput> get() = NewInferTaskInput::class.java
    override val outputClass get() = InferInBackgroundOutput::class.java
}
