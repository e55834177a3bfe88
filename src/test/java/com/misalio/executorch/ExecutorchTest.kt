/*
 * Drives the Executorch module through the JS-side harness. A REPL session is started on a
 * temporary model file, messages are sent, and the emitted events are awaited by name and count.
 * Starting again ends the running session, so the first test closes its session with a start on a
 * missing model.
 */
package com.misalio.executorch

import com.misalio.JsSide
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExecutorchTest {
  @get:Rule val tmp = TemporaryFolder()
  private val js = JsSide(RuntimeEnvironment.getApplication())
  private val et = js.module<Executorch>()
  private val model by lazy { tmp.newFile("model.pte").apply { writeText("pte") }.path }

  /**
   * The start promise must settle without an error; load failures arrive later as REPL_ERROR
   * events.
   */
  private fun start(model: String, tokenizer: String = this.model) =
    assertNull(js.call().also { et.repl_start(model, tokenizer, "You are terse.", "", 2, it.promise) }.await().error)

  /**
   * Waits until at least count events of that name have arrived, then requires exactly count, so a
   * surplus event fails the test.
   */
  private fun events(name: String, count: Int): List<Any?> {
    js.until("$count $name events") { js.events(name).size >= count }
    return js.events(name).also { assertEquals(count, it.size) }
  }

  @Test
  fun replAnswersEachMessageWithoutTheAssistantMarker() {
    start(model)
    events("REPL_READY", 1)
    et.repl_send_msg("one two three", 0, "<|user|>", "<|assistant|>", "</s>")
    events("REPL_READY", 2)
    // The reply streams as an empty chunk followed by the message's words in reverse order, each
    // word after the first led by a space.
    assertEquals(listOf("", "three", " two", " one"), js.events("REPL_MSG"))
    assertTrue((events("REPL_STATS", 1)[0] as String).matches(Regex("prefill: [\\d.]+;decode: [\\d.]+;context usage: 9")))

    start("/no/model.pte") // a new start ends this session
    assertEquals(listOf("failed to load model: /no/model.pte"), events("REPL_ERROR", 1))
  }

  @Test
  fun startWithAMissingTokenizerReportsAnError() {
    start(model, "/no/tokenizer.bin")
    assertEquals(listOf("failed to load tokenizer: /no/tokenizer.bin"), events("REPL_ERROR", 1))
    assertEquals(0, js.events("REPL_READY").size)
  }
}
