package com.misalio.tasker

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelper
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginRunner

/**
 * Shows a dialog whose single OK button only dismisses it.
 */
fun Activity.alert(title: String, message: String) {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setTitle(title)
    alertDialog.setMessage(message)
    alertDialog.setButton(
        AlertDialog.BUTTON_NEUTRAL, "OK"
    ) { dialog, _ -> dialog.dismiss() }
    alertDialog.show()
}

/**
 * Base of every Tasker config screen. A screen that is not configurable returns its input to Tasker
 * at once; one that is shows its binding, filled from Tasker's input, and returns it on back.
 */
abstract class ActivityConfigTasker<TInput, TOutput, TActionRunner : TaskerPluginRunner<TInput, TOutput>, THelper : TaskerPluginConfigHelper<TInput, TOutput, TActionRunner>, TBinding : ViewBinding> : Activity(), TaskerPluginConfig<TInput> {
    abstract fun getNewHelper(config: TaskerPluginConfig<TInput>): THelper
    abstract val isConfigurable: Boolean
    abstract fun inflateBinding(layoutInflater: LayoutInflater): TBinding?

    override val context: Context get() = this
    protected val taskerHelper by lazy { getNewHelper(this) }
    protected var binding: TBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isConfigurable) {
            taskerHelper.finishForTasker()
            return
        }
        binding = inflateBinding(layoutInflater)
        binding?.let { setContentView(it.root) }
    }

    /**
     * Runs after the subclass's onCreate, so its views (e.g. the file spinner) exist when the input
     * is assigned.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isConfigurable) taskerHelper.onCreate()
    }

    override fun onBackPressed() {
        taskerHelper.finishForTasker()
    }
}
