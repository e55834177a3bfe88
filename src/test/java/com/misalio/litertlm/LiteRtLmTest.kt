package com.misalio.litertlm

import com.facebook.react.bridge.JavaOnlyArray
import com.misalio.JsSide
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiteRtLmTest {
  private val js = JsSide(RuntimeEnvironment.getApplication())
  private val lm = js.module<LiteRtLm>()

  private fun start() = js.call().also { lm.repl_start("/no/model.litertlm", "Be brief.", JavaOnlyArray(), 0.7f, 0.9f, 40, it.promise) }.await()
  private fun send() = js.call().also { lm.repl_send_msg("hi", null, it.promise) }.await()

  @Test
  fun replRunsUpToTheEngineLibrary() {
    assertEquals("ERROR: Engine is not running. Call repl_start first.", send().error)
    val crashes = mutableListOf<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    try {
      // Holding the sandbox class loader's lock keeps the REPL thread at its first engine class.
      synchronized(LiteRtLm::class.java.classLoader!!) {
        assertEquals("Engine Initialized and Listening", start().value)
        assertEquals("ERROR: Engine is already running", start().error)
        assertEquals(true, send().value)
      }
      val end = System.currentTimeMillis() + 10_000
      while (send().error == null && System.currentTimeMillis() < end) Thread.sleep(20)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }
    assertTrue(crashes.toString(), crashes.single() is LinkageError)
    assertEquals(emptyList<Any>(), js.events("REPL_READY"))
    assertEquals(true, js.call().also { lm.repl_stop(it.promise) }.await().value)
  }
}
