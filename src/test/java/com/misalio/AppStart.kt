package com.misalio

import androidx.startup.InitializationProvider
import com.facebook.react.bridge.Promise
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The app's start on this machine (see README): boots MainApplication under Robolectric and plays the
 * JavaScript side, calling the module methods named in the file given as -Dcalls=FILE, one a line:
 *   Module.method [json, args]   calls it; a Promise parameter is settled and printed
 *   await EVENT                  waits for an event emitted to JS
 *   grant overlay                turns on "appear on top", as the user would in settings
 * Every event emitted to JS is printed as it arrives.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test fun start() {
    // As on a device, androidx.startup's provider initialises WorkManager and the process lifecycle.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    val js = JsSide(RuntimeEnvironment.getApplication())
    var printed = 0
    fun printEvents() = js.events.drop(printed).forEach { println("event ${it.first}: ${it.second}"); printed++ }
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val (head, json) = (line.split(" ", limit = 2) + "[]").let { it[0] to it[1] }
      when (head) {
        "grant" -> ShadowSettings.setCanDrawOverlays(true)
        "await" -> js.awaitEvent(json)
        else -> {
          val (moduleName, methodName) = head.split(".")
          val module = js.modules[moduleName] ?: error("no module $moduleName in ${js.modules.keys}")
          val args = JSONArray(json)
          val method = module.javaClass.declaredMethods.first { m ->
            m.name == methodName && m.parameterTypes.count { it != Promise::class.java } == args.length()
          }.apply { isAccessible = true }
          val call = js.call()
          var i = 0
          val values = method.parameterTypes.map { type ->
            when (type) {
              Promise::class.java -> call.promise
              Int::class.java, Integer::class.java -> args.getInt(i++)
              Float::class.java -> args.getDouble(i++).toFloat()
              Double::class.java -> args.getDouble(i++)
              Boolean::class.java -> args.getBoolean(i++)
              else -> if (args.isNull(i++)) null else args.getString(i - 1)
            }
          }
          method.invoke(module, *values.toTypedArray())
          if (Promise::class.java in method.parameterTypes) {
            call.await(120)
            println(if (call.error == null) "resolved: ${call.value}" else "rejected: ${call.error}")
          }
        }
      }
      printEvents()
    }
    printEvents()
  }
}
