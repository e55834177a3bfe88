/*
 * Base for Tasker actions that take no input: the screen is never configurable, so it hands
 * TaskerInput(Unit) back at once without inflating any layout.
 */
package com.misalio.tasker

import android.view.LayoutInflater
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelper
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginRunner

abstract class ActivityConfigTaskerNoInput<TOutput, TActionRunner : TaskerPluginRunner<Unit, TOutput>, THelper : TaskerPluginConfigHelper<Unit, TOutput, TActionRunner>> : ActivityConfigTasker<Unit, TOutput, TActionRunner, THelper, Nothing>() {
    override fun assignFromInput(input: TaskerInput<Unit>) {
        // Nothing to assign
    }

    override val inputForTasker = TaskerInput(Unit)
    override val isConfigurable = false
    /**
     * The binding type is Nothing, so there is no layout and null is returned.
     */
    override fun inflateBinding(layoutInflater: LayoutInflater) = null
}
