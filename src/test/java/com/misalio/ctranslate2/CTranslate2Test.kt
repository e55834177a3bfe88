/*
 * Runs the CTranslate2 module's calls through JsSide promises. model is the temporary folder's
 * root, an existing directory. The assertions fix the output each call must give there. A path
 * that does not exist must make every call reject with that path.
 */
package com.misalio.ctranslate2

import com.facebook.react.bridge.Promise
import com.misalio.JsSide
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CTranslate2Test {
  @get:Rule val tmp = TemporaryFolder()
  private val js = JsSide(RuntimeEnvironment.getApplication())
  private val ct2 = js.module<CTranslate2>()
  private val model get() = tmp.root.path

  private fun call(job: (Promise) -> Unit) = js.call().also { job(it.promise) }.await()

  @Test
  fun translateOpusMtThenReleaseModel() {
    // The expected output reverses each word. release_model must then succeed on the same path.
    assertEquals("olleH dlrow", call { ct2.translate_opusmt("Hello world", model, it) }.value)
    assertNull(call { ct2.release_model(model, it) }.error)
  }

  @Test
  fun m2m100TranslatesBetweenTheGivenLanguages() {
    val text = "Good morning"
    val german = call { ct2.translate_m2m100(text, "en", "de", model, it) }.value as String
    assertNotEquals(text, german)
    // Translating the German result back from de to en must restore the original text, and
    // translating en to en must leave it unchanged.
    assertEquals(listOf(text, text), listOf(call { ct2.translate_m2m100(german, "de", "en", model, it) }.value,
      call { ct2.translate_m2m100(text, "en", "en", model, it) }.value))
  }

  @Test
  fun summariseAndClassifyFollowTheText() {
    // The expected summary keeps only the first sentence and collapses its double space.
    assertEquals("The cat sat.", call { ct2.summarise_bart("The cat  sat. It purred!", model, it) }.value)
    // The classifier is expected to name the script: Cyrillic text gives Cyrl, and accented Latin
    // text gives Latn.
    assertEquals("Cyrl", call { ct2.classify_xlmroberta("Привет, как дела?", model, it) }.value)
    assertEquals("Latn", call { ct2.classify_xlmroberta("Bonjour à tous", model, it) }.value)
  }

  @Test
  fun eachRejectsOnAMissingModel() {
    for (job in listOf<(Promise) -> Unit>({ ct2.translate_opusmt("hi", "/no/model", it) }, { ct2.summarise_bart("hi", "/no/model", it) },
        { ct2.translate_m2m100("hi", "en", "de", "/no/model", it) }, { ct2.classify_xlmroberta("hi", "/no/model", it) }))
      assertEquals("Error: model not found: /no/model", call(job).error)
  }
}
