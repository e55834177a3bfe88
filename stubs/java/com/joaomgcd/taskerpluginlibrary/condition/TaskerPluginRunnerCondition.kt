// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): condition and event runners.
package com.joaomgcd.taskerpluginlibrary.condition

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.joaomgcd.taskerpluginlibrary.ACTION_REQUEST_QUERY
import com.joaomgcd.taskerpluginlibrary.EXTRA_ACTIVITY
import com.joaomgcd.taskerpluginlibrary.EXTRA_PASS_THROUGH_DATA
import com.joaomgcd.taskerpluginlibrary.KEY_UPDATE
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultCondition
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginRunner
import com.joaomgcd.taskerpluginlibrary.writeFields

/** Answers Tasker's QUERY_CONDITION (through TaskerPluginReceiver) with [getSatisfiedCondition]. */
abstract class TaskerPluginRunnerCondition<TInput, TOutput, TUpdate> : TaskerPluginRunner<TInput, TOutput>() {
    abstract fun getSatisfiedCondition(context: Context, input: TaskerInput<TInput>, update: TUpdate?): TaskerPluginResultCondition<TOutput>

    companion object {
        /**
         * Asks Tasker to query the plug-ins configured with [configActivity]. The update's
         * TaskerInputField fields and class travel in the pass-through data that Tasker hands back
         * with the query.
         */
        fun requestQuery(context: Context, configActivity: Class<*>, update: Any?) {
            val data = Bundle()
            if (update != null) {
                data.putString(KEY_UPDATE, update.javaClass.name)
                writeFields(update, data)
            }
            context.sendBroadcast(
                Intent(ACTION_REQUEST_QUERY)
                    .putExtra(EXTRA_ACTIVITY, configActivity.name)
                    .putExtra(EXTRA_PASS_THROUGH_DATA, data)
            )
        }
    }
}

abstract class TaskerPluginRunnerConditionEvent<TInput, TOutput, TUpdate> : TaskerPluginRunnerCondition<TInput, TOutput, TUpdate>()
