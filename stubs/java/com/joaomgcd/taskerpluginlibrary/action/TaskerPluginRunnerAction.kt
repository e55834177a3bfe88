// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): an action's runner.
package com.joaomgcd.taskerpluginlibrary.action

import android.content.Context
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResult
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginRunner

/** Run by TaskerPluginReceiver on FIRE_SETTING; a thrown exception fails the action. */
abstract class TaskerPluginRunnerAction<TInput, TOutput> : TaskerPluginRunner<TInput, TOutput>() {
    abstract fun run(context: Context, input: TaskerInput<TInput>): TaskerPluginResult<TOutput>
}
