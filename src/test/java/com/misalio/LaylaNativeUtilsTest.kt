/*
 * Drives LaylaNativeUtils through JsSide promises. settle hands a fresh promise to the module,
 * waits while idling the main looper until it settles, and returns the recorded value or the
 * "code: message" error. Every file lives in a TemporaryFolder, so each test starts from an empty
 * directory.
 */
package com.misalio

import com.misalio.utils.LaylaNativeUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class LaylaNativeUtilsTest {
  @get:Rule val dir = TemporaryFolder()
  private val js = JsSide(RuntimeEnvironment.getApplication())
  private val utils = js.module<LaylaNativeUtils>()

  private fun settle(body: (com.facebook.react.bridge.Promise) -> Unit) = js.call().also { body(it.promise) }.await()

  @Test fun convertsImageToPngThenSetsItsTextChunk() {
    // A binary PPM header for a 3 by 2 image with a maximum value of 255, followed by 18 pixel
    // bytes. That is three colour bytes for each of the six pixels, filled with 0 to 17.
    val ppm = dir.newFile("in.ppm").apply { writeBytes("P6 3 2 255\n".toByteArray() + ByteArray(18) { it.toByte() }) }
    val png = dir.root.resolve("out.png").path
    assertNull(settle { utils.convert_to_png(ppm.path, png, it) }.error)
    val bytes = java.io.File(png).readBytes()
    // A PNG begins with byte 0x89 followed by "PNG". The IHDR width and height follow as
    // big-endian ints at offsets 16 and 20, which matches ByteBuffer's default byte order.
    assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), bytes.copyOf(4))
    assertEquals(3, ByteBuffer.wrap(bytes, 16, 4).int)
    assertEquals(2, ByteBuffer.wrap(bytes, 20, 4).int)

    val tagged = dir.root.resolve("tagged.png")
    assertNull(settle { utils.modify_png_text_chunk(png, "chara", "hello", tagged.path, it) }.error)
    // ISO_8859_1 maps each byte to one char. This lets the chunk type tEXt, the keyword, its NUL
    // separator and the text be found together as one string.
    assertTrue(String(tagged.readBytes(), Charsets.ISO_8859_1).contains("tEXtchara\u0000hello"))
  }

  @Test fun execPythonResolvesWithWhatTheScriptPrints() {
    val script = dir.newFile("s.py").apply { writeText("print(6 * 7)\n") }
    assertEquals("42\n", settle { utils.execPython(script.path, it) }.value)
  }

  @Test fun missingFilesReject() {
    val missing = dir.root.resolve("none").path
    // Each missing input must reject. Only the start of the message is compared, so the text after
    // it, such as a path, may vary.
    assertTrue(settle { utils.execPython(missing, it) }.error!!.startsWith("Error: script not found"))
    assertTrue(settle { utils.convert_to_png(missing, "$missing.png", it) }.error!!.startsWith("Error: cannot decode image"))
    assertTrue(settle { utils.modify_png_text_chunk(missing, "k", "v", "$missing.png", it) }.error!!.startsWith("Error: not a PNG"))
  }
}
