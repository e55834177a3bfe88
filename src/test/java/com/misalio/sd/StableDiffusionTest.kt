/*
 * Tests the StableDiffusion module and its widget service through the JS-side harness. It covers
 * generation into a temporary folder, progress events, rejection of unsupported or missing models,
 * upscaling, safetensors conversion and listing of HTP versions. Generated images are checked by
 * their PNG signature and by the seed, steps and guidance encoded in the file name. The widget
 * path is run by building the service from the intent the module starts, and its results reach JS
 * as SD_DONE, SD_PROGRESS and SD_ERROR events.
 */
package com.misalio.sd

import android.content.Intent
import android.graphics.BitmapFactory
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.misalio.JsSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class StableDiffusionTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide(app)
  private val sd = js.module<StableDiffusion>()
  @get:Rule val tmp = TemporaryFolder()
  /**
   * Created lazily so that the TemporaryFolder rule has set up its root before first use.
   */
  private val dir by lazy { tmp.root }
  private val model by lazy { tmp.newFolder("model") }

  /**
   * Compares the first four bytes with the PNG signature: 0x89 followed by the letters PNG.
   */
  private fun isPng(path: String) = File(path).readBytes().take(4) == listOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

  @Test
  fun generateImageWritesThePngAndReportsEachStep() {
    val c = js.call()
    // The file name encodes seed 42, 3 steps and guidance 7.5 as passed here, plus a t value that
    // the pattern allows to be negative.
    sd.generateImage(0, model.path, 3, "a red fox", "blurry", 7.5f, 42, 512, dir.path, c.promise)
    val path = c.await().value as String
    assertTrue(File(path).name.matches(Regex("seed42_steps3_cfg7.5_t-?\\d+\\.png")))
    assertEquals(dir, File(path).parentFile)
    assertTrue(isPng(path))
    // There is one progress map per step, numbered from 1, and each reports the total step count.
    assertEquals(listOf(1, 2, 3), js.events("SD_PROGRESS").map { (it as ReadableMap).getInt("step") })
    assertEquals(3, (js.events("SD_PROGRESS").last() as ReadableMap).getInt("totalSteps"))

    // Seed 0 draws one, always positive, so the name's seed gives the same image again.
    repeat(16) {
      val r = js.call()
      sd.generateImage(0, model.path, 1, "a fox", "", 7.5f, 0, 64, dir.path, r.promise)
      assertTrue(File(r.await().value as String).name.substringAfter("seed").substringBefore("_").toInt() > 0)
    }
  }

  @Test
  fun generateImageRejectsMediapipeModelsAndMissingModels() {
    val c = js.call()
    // Passing 3 as the first argument gets the mediapipe rejection.
    sd.generateImage(3, model.path, 3, "a fox", "", 7.5f, 1, 512, dir.path, c.promise)
    assertEquals("error: Failed to generate image: mediapipe models are not supported yet", c.await().error)
    val missing = js.call()
    sd.generateImage(0, File(dir, "none").path, 3, "a fox", "", 7.5f, 1, 512, dir.path, missing.promise)
    assertTrue(missing.await().error!!.startsWith("error: Failed to generate image: model folder not found"))
    // Neither failure leaves a PNG in the output folder.
    assertTrue(dir.listFiles()!!.none { it.name.endsWith(".png") })
  }

  @Test
  fun widgetServiceWritesTheImageAndItsBroadcastsReachJs() {
    ShadowSettings.setCanDrawOverlays(true)
    val c = js.call()
    // With overlay permission granted, the widget call resolves true and sends a service intent.
    sd.generateImageWidget(0, model.path, 2, "a fox", "", 5f, 7, 512, c.promise)
    assertEquals(true, c.await().value)
    val intent = shadowOf(app).nextStartedService
    assertEquals(StableDiffusionService::class.java.name, intent.component!!.className)

    // The service is built from that intent and started by hand, as the system would.
    val service = Robolectric.buildService(StableDiffusionService::class.java, intent).create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).lastForegroundNotification != null)
    val path = js.awaitEvent("SD_DONE") as String
    // No output folder is passed to the widget call, and the service writes into the app's files
    // directory.
    assertEquals(app.filesDir, File(path).parentFile)
    assertTrue(File(path).name.startsWith("seed7_steps2_cfg5.0_t") && isPng(path))
    // Here the progress events are JSON strings rather than maps, and each is cut before its
    // stepsMs field before comparison.
    assertEquals(listOf("{\"step\":1,\"totalSteps\":2", "{\"step\":2,\"totalSteps\":2"),
      js.events("SD_PROGRESS").map { (it as String).substringBefore(",\"stepsMs") })
    // The self-stop may come after SD_DONE, so the test polls for up to five seconds.
    val end = System.currentTimeMillis() + 5000
    while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun widgetServiceReportsErrorsAndWidgetNeedsOverlayPermission() {
    // An intent carrying only a missing model path makes the service report the failure as an
    // SD_ERROR event.
    val intent = Intent(app, StableDiffusionService::class.java).putExtra("modelPath", File(dir, "none").path)
    Robolectric.buildService(StableDiffusionService::class.java, intent).create().startCommand(0, 1)
    assertTrue((js.awaitEvent("SD_ERROR") as String).startsWith("Failed to generate image: model folder not found"))

    // With overlay permission revoked, the widget call rejects and starts no service.
    ShadowSettings.setCanDrawOverlays(false)
    val c = js.call()
    sd.generateImageWidget(0, model.path, 2, "a fox", "", 5f, 7, 512, c.promise)
    assertEquals("Error: MISSING_PERMISSION", c.await().error)
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun upscaleImageDoublesAnImageAndRejectsAMissingOne() {
    val gen = js.call()
    sd.generateImage(0, model.path, 1, "a fox", "", 7f, 3, 512, dir.path, gen.promise)
    val img = gen.await().value as String
    val params = File(dir, "x2.param").apply { writeText("p") }
    val bin = File(dir, "x2.bin").apply { writeText("w") }
    val out = File(dir, "out.png").path
    val c = js.call()
    sd.upscaleImage(img, out, params.path, bin.path, c.promise)
    assertEquals(out, c.await().value)
    // The image was generated at size 512, so doubling gives a width of 1024.
    assertEquals(1024, BitmapFactory.decodeFile(out).width)

    val missing = js.call()
    sd.upscaleImage(File(dir, "none.png").path, out, params.path, bin.path, missing.promise)
    assertTrue(missing.await().error!!.startsWith("error: Failed to upscale image: cannot decode image"))
  }

  @Test
  fun convertSafetensorToMnnWritesTheTensorsAndRejectsAMissingFile() {
    val header = """{"w":{"dtype":"F32","shape":[2],"data_offsets":[0,8]}}""".toByteArray()
    val file = File(dir, "unet.safetensors")
    // The safetensors layout is an 8-byte little-endian header length, then the JSON header, then
    // the raw tensor bytes. Here there are 8 data bytes, as the header's offsets 0 to 8 declare.
    file.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(header.size.toLong()).array() + header + ByteArray(8) { it.toByte() })
    val c = js.call()
    sd.convertSafetensorToMnn(File(dir, "mnn").path, file.path, c.promise)
    assertNull(c.await().error)
    // The converted file starts with a text line giving the tensor's name, dtype, shape and byte
    // length: w, F32, 2 and 8.
    assertEquals("w F32 2 8\n", File(dir, "mnn/unet.mnn").readBytes().take(10).toByteArray().decodeToString())

    val missing = js.call()
    sd.convertSafetensorToMnn(dir.path, File(dir, "none.safetensors").path, missing.promise)
    assertTrue(missing.await().error!!.startsWith("error: Failed to convert safetensors to mnn"))
  }

  @Test
  fun sdQnnGetSocsListsTheHtpVersionsAndRejectsAMissingPath() {
    // Two HTP skeleton libraries and the base library share one folder; only the skeletons'
    // version tags are expected, in ascending order.
    listOf("libQnnHtpV75Skel.so", "libQnnHtpV73Skel.so", "libQnnHtp.so").forEach { File(dir, it).writeText("") }
    val c = js.call()
    sd.sdQnnGetSocs(File(dir, "libQnnHtp.so").path, c.promise)
    assertEquals(listOf("V73", "V75"), (c.await().value as JavaOnlyArray).toArrayList())
    val missing = js.call()
    // A path to a file that does not exist is rejected.
    sd.sdQnnGetSocs(File(dir, "none").path, missing.promise)
    assertTrue(missing.await().error!!.startsWith("error: Failed to get qnn socs"))
  }
}
