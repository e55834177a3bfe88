/*
 * Runs each tokenizer of the Tokenizers module through its promise and checks the returned ids. It
 * checks the count, the first and last ids, a repeated word, and the rejection for a missing model
 * file.
 */
package com.misalio.tokenizers

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.misalio.JsSide
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenizersTest {
  @get:Rule val tmp = TemporaryFolder()
  private val js = JsSide(RuntimeEnvironment.getApplication())
  private val tk = js.module<Tokenizers>()

  private fun call(job: (Promise) -> Unit) = js.call().also { job(it.promise) }.await()
  /**
   * The second argument is a model path; the resolved array of numbers is turned into a list of
   * ints.
   */
  private fun ids(job: (String, String, Promise) -> Unit, text: String) =
    (call { job(text, tmp.root.path, it) }.value as ReadableArray).toArrayList().map { (it as Number).toInt() }

  @Test
  fun tokenizeBgeSmallEnGivesIdsBetweenClsAndSep() {
    val ids = ids(tk::tokenizeBgeSmallEn, "go go going") // [CLS] go go goin g [SEP]
    // `ids[2] == ids[1]` because both "go" words give the same id.
    assertEquals(listOf(6, 101, 102, ids[1]), listOf(ids.size, ids.first(), ids.last(), ids[2]))
  }

  @Test
  fun eachTokenizerHasItsOwnStartAndEndIds() { // "tokenizers": toke nize rs
    // BGE-M3 and RoBERTa share the same start and end ids, each returning five ids for
    // "tokenizers".
    for ((job, ends) in listOf(tk::tokenizeBgeM3 to "0 2", tk::tokenizeRoberta to "0 2"))
      assertEquals("5 $ends", ids(job, "tokenizers").let { "${it.size} ${it.first()} ${it.last()}" })
    assertEquals(listOf(4, 1), ids(tk::tokenizeSentencePiece, "tokenizers").let { listOf(it.size, it.last()) }) // no start, </s> 1
  }

  @Test
  fun eachRejectsOnAMissingModel() {
    for (job in listOf(tk::tokenizeBgeM3, tk::tokenizeBgeSmallEn, tk::tokenizeSentencePiece, tk::tokenizeRoberta))
      // Every tokenizer rejects with the same message, which includes the path it was given.
      assertEquals("ERROR: tokenizer model not found: /no/tok.json", call { job("hi", "/no/tok.json", it) }.error)
  }
}
