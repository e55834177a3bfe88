/*
 * Ties together the Tasker plugin classes for the action that creates an inference task. The
 * config helper names the runner, input and output classes that the plugin library instantiates by
 * reflection.
 */
package com.misalio.tasker.infer

import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelper
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputsForConfig

@Suppress("deprecation")
class NewInferTaskHelper(config: TaskerPluginConfig<NewInferTaskInput>) :
    TaskerPluginConfigHelper<NewInferTaskInput, NewInferTaskOutput, CreateInferTaskRunner>(config) {
    override val runnerClass: Class<CreateInferTaskRunner> = CreateInferTaskRunner::class.java
    override val inputClass: Class<NewInferTaskInput> = NewInferTaskInput::class.java
    override val outputClass: Class<NewInferTaskOutput> = NewInferTaskOutput::class.java

    override fun addOutputs(
        input: TaskerInput<NewInferTaskInput>,
        output: TaskerOutputsForConfig
    ) {
        // Adds nothing beyond the base call, so Tasker sees only the variables declared on the
        // output class.
        super.addOutputs(input, output)
    }
}
