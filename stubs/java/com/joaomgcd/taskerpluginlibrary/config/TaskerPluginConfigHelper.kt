// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): the config screen's side of the protocol.
package com.joaomgcd.taskerpluginlibrary.config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.joaomgcd.taskerpluginlibrary.EXTRA_BLURB
import com.joaomgcd.taskerpluginlibrary.EXTRA_BUNDLE
import com.joaomgcd.taskerpluginlibrary.EXTRA_RELEVANT_VARIABLES
import com.joaomgcd.taskerpluginlibrary.KEY_DYNAMIC
import com.joaomgcd.taskerpluginlibrary.KEY_INPUT
import com.joaomgcd.taskerpluginlibrary.KEY_RUNNER
import com.joaomgcd.taskerpluginlibrary.KEY_VARIABLE_REPLACE_KEYS
import com.joaomgcd.taskerpluginlibrary.inputFields
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.label
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputVariable
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputsForConfig
import com.joaomgcd.taskerpluginlibrary.readInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginRunner
import com.joaomgcd.taskerpluginlibrary.writeFields

abstract class TaskerPluginConfigHelper<TInput, TOutput, TActionRunner : TaskerPluginRunner<TInput, TOutput>>(val config: TaskerPluginConfig<TInput>) {
    abstract val runnerClass: Class<TActionRunner>
    abstract val inputClass: Class<TInput>
    abstract val outputClass: Class<TOutput>

    /** Adds the output class's TaskerOutputVariable getters, labelled from string resources. */
    open fun addOutputs(input: TaskerInput<TInput>, output: TaskerOutputsForConfig) {
        val context = config.context
        outputClass.methods.forEach { m ->
            m.getAnnotation(TaskerOutputVariable::class.java)?.let {
                output.add("%${it.name}\n${label(context, it.labelResIdName, it.name)}\n${label(context, it.htmlLabelResIdName, it.name)}")
            }
        }
    }

    /** Assigns the input of the bundle Tasker passes when an existing setting is edited. */
    fun onCreate() {
        config.getIntent()?.getBundleExtra(EXTRA_BUNDLE)?.let { config.assignFromInput(readInput(it, inputClass)) }
    }

    /**
     * Returns the config's input to Tasker: the bundle (runner and input class, fields by their
     * keys, dynamic infos, all open to Tasker's variable replacement), a blurb of labelled values,
     * and the output variables; then finishes the screen.
     */
    fun finishForTasker() {
        val input = config.inputForTasker
        val regular = input.regular as Any
        val bundle = Bundle()
        bundle.putString(KEY_RUNNER, runnerClass.name)
        bundle.putString(KEY_INPUT, inputClass.name)
        val keys = writeFields(regular, bundle) + input.dynamic.map { it.key }
        input.dynamic.forEach { bundle.putString(it.key, it.value?.toString()) }
        bundle.putStringArray(KEY_DYNAMIC, input.dynamic.map { it.key }.toTypedArray())
        bundle.putString(KEY_VARIABLE_REPLACE_KEYS, keys.joinToString(" "))

        val context = config.context
        val fields = inputFields(regular.javaClass).mapNotNull { (f, a) ->
            f.get(regular)?.let { "${label(context, a.labelResIdName, a.key)}: $it" }
        }
        val dynamic = input.dynamic.filter { !it.ignoreInStringBlurb && it.value != null }.map { "${it.label ?: it.key}: ${it.value}" }
        val outputs = TaskerOutputsForConfig().also { addOutputs(input, it) }
        config.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra(EXTRA_BLURB, (fields + dynamic).joinToString("\n"))
                .putExtra(EXTRA_RELEVANT_VARIABLES, outputs.toTypedArray())
        )
        config.finish()
    }
}
