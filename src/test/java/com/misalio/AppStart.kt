package com.misalio

import android.app.Service
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The app's start on this machine (see README): boots MainApplication under Robolectric and plays the
 * JavaScript side, calling the module methods named in the file given as -Dcalls=FILE, one a line:
 *   Module.method [json, args]   calls it; a Promise parameter is settled and printed
 *   await EVENT                  waits for an event emitted to JS since the last other line began, past
 *                                the one that an await before it took
 *   grant overlay                turns on "appear on top", as the user would in settings
 *   idle                         the device goes idle: WorkManager runs the work that waits for it
 * Every event emitted to JS is printed as it arrives. As Android does, each service that the app starts
 * runs (one instance a class, each intent to its onStartCommand) until it is stopped.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  private val app = RuntimeEnvironment.getApplication()
  private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
  private var startId = 0
  private lateinit var js: JsSide
  private var printed = 0

  private fun printEvents() = js.events.drop(printed).forEach { println("event ${it.first}: ${it.second}"); printed++ }

  /** Starts, and destroys once stopped, the services that the app asked for, as Android does. */
  private fun runServices() {
    generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
      @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<out Service>
      services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++startId)
    }
    generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(Class.forName(it.component!!.className))?.destroy() }
    services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
  }

  /** A JSON array or object reaches a module as JavaScript's arrays and objects do. */
  private fun readable(value: Any?): Any? = when (value) {
    is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { readable(value.get(it)) })
    is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { sequenceOf(it, readable(value.get(it))) }.toList().toTypedArray())
    JSONObject.NULL -> null
    else -> value
  }

  /** Lets the device run (the main thread, the services) until [done]. */
  private fun runUntil(what: String, done: () -> Boolean) = js.until(what, 120) { runServices(); printEvents(); done() }

  @Test fun start() {
    // WorkManager is set up once, with work-testing's driver standing for the device's job scheduler;
    // then, as on a device, androidx.startup's provider initialises the process lifecycle (and finds
    // WorkManager set up).
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    js = JsSide(app)
    var from = 0 // where an await looks from
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      if (!line.startsWith("await ")) from = js.events.size
      val (head, json) = (line.split(" ", limit = 2) + "[]").let { it[0] to it[1] }
      when (head) {
        "grant" -> ShadowSettings.setCanDrawOverlays(true)
        "await" -> {
          runUntil("$json event") { js.events.drop(from).any { it.first == json } }
          from += js.events.drop(from).indexOfFirst { it.first == json } + 1
        }
        "idle" -> {
          val workManager = WorkManager.getInstance(app)
          val waiting = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.constraints.requiresDeviceIdle() }
          waiting.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
          for (work in waiting) {
            runUntil("end of work ${work.id}") { workManager.getWorkInfoById(work.id).get()!!.state.isFinished }
            println("work ${work.id}: ${workManager.getWorkInfoById(work.id).get()!!.state}")
          }
        }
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
              ReadableArray::class.java, ReadableMap::class.java -> readable(args.get(i++))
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
      ShadowLooper.idleMainLooper()
      runServices()
      printEvents()
    }
    printEvents()
  }
}
