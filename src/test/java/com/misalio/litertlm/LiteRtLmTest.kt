/*
 * Exercises the LiteRtLm REPL through the JS-side harness. repl_start loads a model with a
 * two-turn history and resolves once the engine listens. repl_send_msg queues a message whose
 * answer arrives as REPL_MSG chunks closed by REPL_READY, and repl_stop ends the loop
 * asynchronously. Failures come back as promises rejected with an ERROR: prefix, and a second
 * start while an engine runs is refused.
 */
package com.misalio.litertlm

import android.graphics.Bitmap
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.misalio.JsSide
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class LiteRtLmTest {
  @get:Rule val dir = TemporaryFolder()
  private val js = JsSide(RuntimeEnvironment.getApplication())
  private val lm = js.module<LiteRtLm>()

  /**
   * Returns the call before it settles, so a test can either await it or poll for a reject that
   * comes later.
   */
  private fun start(model: String) = js.call().also {
    val history = JavaOnlyArray.of(JavaOnlyMap.of("role", "user", "content", "hi"), JavaOnlyMap.of("role", "model", "content", "hello"))
    lm.repl_start(model, "Be brief.", history, 0.7f, 0.9f, 40, it.promise)
  }
  /**
   * Resolves true once the message is accepted; the answer itself comes later as events.
   */
  private fun send(msg: String, img: String? = null) = js.call().also { lm.repl_send_msg(msg, img, it.promise) }.await()

  @Test
  fun replAnswersEachMessageUntilStopped() {
    // A model without a vision encoder: the engine is started again without a vision backend.
    val model = dir.newFile("text.litertlm").apply { writeText("weights") }.path
    // Before any message, starting emits one REPL_STATS with zero timings and one empty
    // REPL_READY.
    assertEquals("Engine Initialized and Listening", start(model).await().value)
    assertEquals("prefill: 0.00;decode: 0.00;context usage: 0", js.awaitEvent("REPL_STATS"))
    assertEquals(listOf(""), js.events("REPL_READY"))
    assertEquals("ERROR: Engine is already running", start(model).await().error)

    val image = dir.newFile("cat.png")
    image.outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    assertEquals(true, send("what is this", image.path).value)
    js.until("the answer") { js.events("REPL_READY").size == 2 }
    // The answer reverses the message's words and ends with the image's size, 3x2, taken from the
    // bitmap written above.
    assertEquals(listOf("this", " is", " what", " 3x2"), js.events("REPL_MSG"))
    assertTrue(js.events("REPL_STATS")[1].toString().matches(Regex("prefill: 0\\.00;decode: [\\d.]+;context usage: 0")))

    assertEquals(true, js.call().also { lm.repl_stop(it.promise) }.await().value)
    // The stop takes effect asynchronously, so sends are retried until one is refused as not
    // running.
    js.until("the stop") { send("hi").error == "ERROR: Engine is not running. Call repl_start first." }

    // A stop while no loop runs leaves the next session running.
    assertEquals(true, js.call().also { lm.repl_stop(it.promise) }.await().value)
    assertEquals("Engine Initialized and Listening", start(model).await().value)
    assertEquals(true, send("a b").value)
    js.until("the next answer") { js.events("REPL_MSG").takeLast(2) == listOf("b", " a") }
  }

  @Test
  fun failuresOfTheModelAndOfAnImage() {
    val unreadable = start("/no/model.litertlm")
    // The load failure rejects later, so the test polls instead of awaiting.
    js.until("the reject") { unreadable.error != null }
    assertNull(unreadable.value)
    assertEquals("ERROR: Failed to initialise LiteRT-LM engine: Cannot read model file: /no/model.litertlm", unreadable.error)
    assertEquals("ERROR: Engine is not running. Call repl_start first.", send("hi").error)

    // A model with a vision encoder starts at once; an image that can't be decoded (BitmapFactory gives
    // null, as on a device) gets no answer but REPL_READY, and the loop goes on to the next message.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    start(dir.newFile("vision.litertlm").apply { writeText("TF_LITE_VISION_ENCODER") }.path).await()
    js.awaitEvent("REPL_READY")
    send("look", dir.newFile("broken.png").path)
    js.until("ready after the error") { js.events("REPL_READY").size == 2 }
    assertEquals(emptyList<Any?>(), js.events("REPL_MSG"))
    // After the undecodable image, the next text-only message is still answered, with its words
    // reversed.
    send("a b")
    js.until("the answer") { js.events("REPL_READY").size == 3 }
    assertEquals(listOf("b", " a"), js.events("REPL_MSG"))
  }
}
