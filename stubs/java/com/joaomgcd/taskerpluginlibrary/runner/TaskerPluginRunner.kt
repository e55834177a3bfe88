// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): runners and their results.
package com.joaomgcd.taskerpluginlibrary.runner

import android.content.Context
import com.joaomgcd.taskerpluginlibrary.RESULT_CONDITION_SATISFIED

abstract class TaskerPluginRunner<TInput, TOutput> {
    class NotificationProperties(val icon_res: Int = android.R.drawable.ic_dialog_info)

    open fun getNotificationProperties() = NotificationProperties()
}

/** [regular] is the output object whose TaskerOutputVariable getters become Tasker's variables. */
abstract class TaskerPluginResult<TOutput>(val regular: TOutput?)

class TaskerPluginResultSucess<TOutput>(regular: TOutput?) : TaskerPluginResult<TOutput>(regular)

/** [resultCode] is the code Tasker reads from a QUERY_CONDITION answer. */
abstract class TaskerPluginResultCondition<TOutput>(regular: TOutput?, val resultCode: Int) : TaskerPluginResult<TOutput>(regular)

class TaskerPluginResultConditionSatisfied<TOutput>(context: Context, regular: TOutput?) :
    TaskerPluginResultCondition<TOutput>(regular, RESULT_CONDITION_SATISFIED)
