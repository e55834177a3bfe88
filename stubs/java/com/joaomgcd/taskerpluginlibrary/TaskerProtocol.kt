// Stands in for the Tasker plug-in library (com.joaomgcd.taskerpluginlibrary): Tasker's protocol keys and bundle mapping.
package com.joaomgcd.taskerpluginlibrary

import android.content.Context
import android.os.Bundle
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputField
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputInfo
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputInfos
import com.joaomgcd.taskerpluginlibrary.output.TaskerOutputVariable

const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
const val EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"
const val EXTRA_ACTIVITY = "com.twofortyfouram.locale.intent.extra.ACTIVITY"
const val ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING"
const val ACTION_QUERY_CONDITION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION"
const val ACTION_REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY"
const val EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES"
const val EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA"
const val EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES"
const val KEY_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"
const val KEY_RUNNER = "com.joaomgcd.taskerpluginlibrary.RUNNER"
const val KEY_INPUT = "com.joaomgcd.taskerpluginlibrary.INPUT"
const val KEY_DYNAMIC = "com.joaomgcd.taskerpluginlibrary.DYNAMIC"
const val KEY_UPDATE = "com.joaomgcd.taskerpluginlibrary.UPDATE"
const val RESULT_FAILED = 2
const val RESULT_CONDITION_SATISFIED = 16

/** The string resource named [resName] if the app has one, else the name itself, else [fallback]. */
fun label(context: Context, resName: String, fallback: String): String {
    val id = if (resName.isEmpty()) 0 else context.resources.getIdentifier(resName, "string", context.packageName)
    return if (id != 0) context.getString(id) else resName.ifEmpty { fallback }
}

fun inputFields(cls: Class<*>) = cls.declaredFields.mapNotNull { f ->
    f.getAnnotation(TaskerInputField::class.java)?.let { f.isAccessible = true; f to it }
}

/** Writes the fields of [obj] into [bundle] by their TaskerInputField keys; returns the keys. */
fun writeFields(obj: Any, bundle: Bundle) = inputFields(obj.javaClass).map { (f, a) ->
    bundle.putString(a.key, f.get(obj)?.toString()); a.key
}

/** A new [cls] (by its no-argument constructor) with its fields read from [bundle]. */
fun <T> readFields(cls: Class<T>, bundle: Bundle): T = cls.getDeclaredConstructor().newInstance().also { obj ->
    inputFields(cls).forEach { (f, a) -> f.set(obj, bundle.getString(a.key)) }
}

/** Tasker's variables ("%name") of an output object, from its TaskerOutputVariable getters. */
fun outputVariables(output: Any?) = Bundle().also { vars ->
    output?.javaClass?.methods?.forEach { m ->
        m.getAnnotation(TaskerOutputVariable::class.java)?.let { vars.putString("%" + it.name, m.invoke(output)?.toString()) }
    }
}

/** The input saved in Tasker's bundle: the fields of [cls] and the dynamic infos by their keys. */
fun <T> readInput(bundle: Bundle, cls: Class<T>) = TaskerInput(
    readFields(cls, bundle),
    TaskerInputInfos().apply {
        bundle.getStringArray(KEY_DYNAMIC)?.forEach { add(TaskerInputInfo(it, it, null, false, bundle.getString(it))) }
    }
)
