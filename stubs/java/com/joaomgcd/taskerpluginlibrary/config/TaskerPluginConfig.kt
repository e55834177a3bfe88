// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): a config screen as the helper sees it.
package com.joaomgcd.taskerpluginlibrary.config

import android.content.Context
import android.content.Intent
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput

/** An Activity's getIntent, setResult and finish implement the last three. */
interface TaskerPluginConfig<TInput> {
    val context: Context
    val inputForTasker: TaskerInput<TInput>
    fun assignFromInput(input: TaskerInput<TInput>)
    fun getIntent(): Intent?
    fun setResult(resultCode: Int, data: Intent?)
    fun finish()
}
