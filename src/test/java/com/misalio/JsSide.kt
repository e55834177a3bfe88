package com.misalio

import android.app.Application
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the JavaScript side of React Native: a React context whose bridge records each event
 * emitted to JS, the app's own packages created on it from MainApplication's host, and promises
 * that record how they settle.
 */
class JsSide(val app: Application) {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  val context: ReactApplicationContext = BridgeReactContext(app).apply { initializeWithInstance(bridge()) }
  /** The packages of MainApplication's own host (getPackages is protected: JS never calls it). */
  @Suppress("UNCHECKED_CAST")
  val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    .invoke((app as MainApplication).reactNativeHost) as List<ReactPackage>
  /**
   * Modules are initialised as React's module holder does. React Native's own core package
   * (MainReactPackage) builds its modules lazily, as JS asks for them.
   */
  private val ownPackages = packages.filterNot { it is BaseReactPackage }
  val modules: Map<String, NativeModule> by lazy {
    ownPackages.flatMap { it.createNativeModules(context) }.onEach { it.initialize() }.associateBy { it.name }
  }
  val viewManagers: Map<String, ViewManager<*, *>> by lazy {
    ownPackages.flatMap { it.createViewManagers(context) }.associateBy { it.name }
  }

  inline fun <reified T : NativeModule> module(): T = modules.values.filterIsInstance<T>().single()

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  /** Lets the main thread run until [done] holds; fails after [seconds]. */
  fun until(what: String, seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
      if (System.currentTimeMillis() > end) throw AssertionError("no $what; got ${events.map { it.first }}")
      org.robolectric.shadows.ShadowLooper.idleMainLooper()
      Thread.sleep(20)
    }
  }

  /** Waits until an event of that name has arrived. */
  fun awaitEvent(name: String, seconds: Long = 20): Any? {
    until("$name event", seconds) { events(name).isNotEmpty() }
    return events(name).first()
  }

  private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
      answer(m.name, args ?: emptyArray()) ?: when (m.returnType) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        else -> null
      }
    })

  private fun bridge(): CatalystInstance {
    val thread = proxy(MessageQueueThread::class.java) { name, args ->
      when (name) {
        "runOnQueue" -> { (args[0] as Runnable).run(); true }
        "callOnQueue" -> CompletableFuture.completedFuture((args[0] as java.util.concurrent.Callable<*>).call())
        "isOnThread", "isIdle" -> true
        else -> null
      }
    }
    val queues = proxy(ReactQueueConfiguration::class.java) { name, _ -> if (name.endsWith("QueueThread")) thread else null }
    val emitter = proxy(RCTDeviceEventEmitter::class.java) { name, args ->
      if (name == "emit") events.add(args[0] as String to args[1]); null
    }
    return proxy(CatalystInstance::class.java) { name, _ ->
      when (name) {
        "getReactQueueConfiguration" -> queues
        "getJSModule" -> emitter
        else -> null
      }
    }
  }

  /** A promise as JavaScript holds it: resolved with a value, or rejected with "code: message". */
  inner class Call {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var error: String? = null
    val promise: Promise = proxy(Promise::class.java) { name, args ->
      if (name == "resolve") value = args[0]
      else error = args.map { if (it is Throwable) it.message else it }.take(2).joinToString(": ")
      settled.countDown(); null
    }

    fun await(seconds: Long = 20): Call {
      val end = System.currentTimeMillis() + seconds * 1000
      while (!settled.await(20, TimeUnit.MILLISECONDS)) {
        if (System.currentTimeMillis() > end) throw AssertionError("promise never settled")
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
      }
      return this
    }
  }

  fun call() = Call()
}
