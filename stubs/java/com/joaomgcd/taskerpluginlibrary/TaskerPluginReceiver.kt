// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): the receiver Tasker fires actions and queries conditions at.
package com.joaomgcd.taskerpluginlibrary

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.joaomgcd.taskerpluginlibrary.action.TaskerPluginRunnerAction
import com.joaomgcd.taskerpluginlibrary.condition.TaskerPluginRunnerCondition
import kotlin.concurrent.thread

/**
 * On FIRE_SETTING runs the action's runner named in Tasker's bundle and answers RESULT_OK with its
 * output variables, or RESULT_FAILED with %errmsg. On QUERY_CONDITION hands the update from the
 * pass-through data to the runner's getSatisfiedCondition and answers its result code and
 * variables. Runners run off the main thread; the ordered broadcast's result carries the answer.
 */
class TaskerPluginReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.getBundleExtra(EXTRA_BUNDLE) ?: return
        val pending = goAsync()
        @Suppress("UNCHECKED_CAST")
        fun load(name: String?) = context.classLoader.loadClass(name) as Class<Any?>
        thread {
            val (code, vars) = try {
                val runner = load(bundle.getString(KEY_RUNNER)).getDeclaredConstructor().newInstance()
                val input = readInput(bundle, load(bundle.getString(KEY_INPUT)))
                if (intent.action == ACTION_QUERY_CONDITION) {
                    val data = intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA)
                    val update = data?.getString(KEY_UPDATE)?.let { readFields(load(it), data) }
                    @Suppress("UNCHECKED_CAST")
                    val result = (runner as TaskerPluginRunnerCondition<Any?, Any?, Any?>).getSatisfiedCondition(context, input, update)
                    result.resultCode to outputVariables(result.regular)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    Activity.RESULT_OK to outputVariables((runner as TaskerPluginRunnerAction<Any?, Any?>).run(context, input).regular)
                }
            } catch (e: Exception) {
                RESULT_FAILED to Bundle().apply { putString("%errmsg", e.message) }
            }
            pending.setResult(code, null, Bundle().apply { putBundle(EXTRA_VARIABLES, vars) })
            pending.finish()
        }
    }
}
