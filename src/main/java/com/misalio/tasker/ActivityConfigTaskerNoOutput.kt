/*
 * Narrows ActivityConfigTasker to actions whose runner returns Unit, leaving the input, binding
 * and configurability to subclasses.
 */
package com.misalio.tasker

import androidx.viewbinding.ViewBinding
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelper
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginRunner

abstract class ActivityConfigTaskerNoOutput<TInput, TActionRunner : TaskerPluginRunner<TInput, Unit>, THelper : TaskerPluginConfigHelper<TInput, Unit, TActionRunner>, TBinding : ViewBinding> : ActivityConfigTasker<TInput, Unit, TActionRunner, THelper, TBinding>()
