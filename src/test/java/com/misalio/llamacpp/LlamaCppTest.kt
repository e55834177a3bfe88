package com.misalio.llamacpp

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.view.MotionEvent
import android.view.WindowManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.misalio.JsSide
import com.misalio.MainActivity
import com.misalio.MainApplication
import com.misalio.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/** The host's document provider: serves the app's files as content://models/<name>. */
class ModelProvider : ContentProvider() {
  /**
   * Every descriptor handed out, kept so a test can wait for the module to close it.
   */
  val opened = mutableListOf<ParcelFileDescriptor>()
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY).also { opened += it }
  override fun onCreate() = true
  /**
   * The remaining provider operations are not used by these tests and do nothing.
   */
  override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun getType(uri: Uri) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LlamaCppTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide(app)
  private val llama = js.module<LlamaCpp>()
  /**
   * A path inside the files directory that no test creates, used to make a start fail at once.
   */
  private val missing = File(app.filesDir, "missing.gguf").path
  private fun file(name: String, text: String = "GGUF") = File(app.filesDir, name).apply { writeText(text) }.path
  private fun provider() = Robolectric.setupContentProvider(ModelProvider::class.java, "models")

  private fun replStart(model: String) = js.call().also {
    // Only the model path varies between calls; every other argument is fixed.
    llama.repl_start("", model, "", "", "you are kind", "", "", "", "", "", "", "", 0.8f, 0f, 0.9f, 40, 0.05f, 2048,
      2, 512, false, false, "f16", 1.1f, 0f, 1.75f, 0f, 2, 64, 0.1f, 5f, 1024, 0.1f, 0.1f, 0, 1, 512, 0, it.promise)
  }.await()

  private fun startWidget(model: String) = js.call().also {
    llama.startReplWidget("", model, "", "", "you are kind", "", "", "", "", "", "", "", 0.8f, 0f, 0.9f, 40, 0.05f,
      2048, 2, 512, false, false, "f16", 1.1f, 0f, 1.75f, 2, 64, 1024, 0f, 0.1f, 0, 5f, 0.1f, 1, 512, 0, -1, it.promise)
  }.await()

  /** Sends a message; returns the reply as JS joins it from the REPL_MSG chunks. */
  private fun chat(msg: String): String {
    // Clears earlier events so that the joined reply and the awaited REPL_STATS belong to this
    // message only.
    js.events.clear()
    llama.repl_send_msg(msg, 0, "", "", "")
    // REPL_STATS marks the end of the reply and follows its REPL_MSG chunks.
    js.awaitEvent("REPL_STATS")
    return js.events("REPL_MSG").joinToString("")
  }

  /** Starts the service as Android would from startReplWidget's intent; returns it and its REPL thread. */
  private fun widgetService(): Pair<LaylaInferenceService, Thread> {
    // The module refuses to start the widget without overlay permission, so the permission is
    // granted first.
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, startWidget(file("model.gguf")).value)
    // Builds the service from the intent the module started, then creates it and gives it a start
    // command as the system would.
    val service = Robolectric.buildService(LaylaInferenceService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    // The REPL thread is read by reflection so a test can join it after ending the loop.
    return service to field(service, "thread") as Thread
  }

  private fun field(service: LaylaInferenceService, name: String) =
    LaylaInferenceService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

  /**
   * The views added to the window manager, which hold the service's floating widget.
   */
  private fun widgets() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

  /** A newer REPL start ends the running REPL loop (this one fails at once on the missing model). */
  @After fun endRepl() { replStart(missing) }

  @Test fun replStartThenSendMsgGivesReplEventsForFileAndContentModels() {
    assertNull(replStart(file("model.gguf")).error)
    js.awaitEvent("REPL_READY")
    // The reply is the message's words in reverse order.
    assertEquals("world big hello", chat("hello big world"))

    // Registering the provider lets the same file be loaded through a content URI.
    provider()
    js.events.clear()
    assertNull(replStart("content://models/model.gguf").error)
    js.awaitEvent("REPL_READY")
    assertEquals("b a", chat("a b"))
    // A content URI for a file that does not exist fails to start, with an ERROR: message.
    assertTrue(replStart("content://models/none.gguf").error!!.startsWith("ERROR: "))
  }

  @Test fun inferResolvesWithTheReplyOrRejects() {
    fun infer(model: String, prompt: String) = js.call().also {
      llama.infer(model, prompt, "", "", "", "", 40, 0.8f, 0.9f, 0.05f, 1.1f, 2048, 0, it.promise)
    }.await()
    assertEquals("world big hello", infer(file("m.gguf"), "hello big world").value)
    val provider = provider()
    assertEquals("b a", infer("content://models/m.gguf", "a b").value)
    // The content model must be opened exactly once, and its descriptor must be closed afterwards;
    // the test polls because the close need not happen before the promise settles.
    js.until("the model's descriptor to close") { !provider.opened.single().fileDescriptor.valid() }
    assertTrue(infer("content://models/none.gguf", "a").error!!.startsWith("ERROR: "))
    // A missing file path rejects with the load error naming the path, using the Error: prefix
    // rather than ERROR:.
    assertEquals("Error: failed to load model: $missing", infer(missing, "a").error)
  }

  @Test fun describeImgAndJsonSchemaToGrammar() {
    val img = File(app.filesDir, "i.ppm")
    // A 2x1 binary PPM image; its size appears in the expected description.
    img.writeBytes("P6\n2 1\n255\n".toByteArray() + byteArrayOf(-1, 0, 0, 0, 0, -1))
    fun describe(path: String) = js.call().also { llama.describe_img("what is this", "", path, it.promise) }
    assertEquals("this is what (image 2x1, mean colour #800080)", describe(img.path).value)
    assertEquals("Error: failed to load image: $missing", describe(missing).error)

    fun grammar(schema: String) = js.call().also { llama.json_schema_to_grammar(schema, it.promise) }
    val g = grammar("""{"type":"object","properties":{"name":{"type":"string"}}}""").value as String
    // The grammar's root rule spells out the object with its single property, and a separate rule
    // maps that property to the string rule.
    assertTrue(g, g.startsWith("root ::= \"{\" space \"\\\"name\\\"\" space \":\" space root-name \"}\" space\n"))
    assertTrue(g, g.contains("root-name ::= string\n"))
    // Malformed JSON rejects with a fixed message.
    assertEquals("Error: invalid JSON schema", grammar("{").error)
  }

  @Test fun saveModelFromContentUriCopiesItAndRejectsABareFileName() {
    file("src.gguf", "GGUF weights")
    provider()
    val dest = File(app.filesDir, "models/copy.gguf")
    val c = js.call().also { llama.save_model_from_content_uri("content://models/src.gguf", dest.path, it.promise) }
    assertEquals(dest.absolutePath, c.value)
    assertEquals("GGUF weights", dest.readText())
    // A destination with no directory is rejected, and no file is created in the working
    // directory.
    val bare = js.call().also { llama.save_model_from_content_uri("content://models/src.gguf", "copy.gguf", it.promise) }
    assertNotNull(bare.error)
    assertFalse(File("copy.gguf").exists())
  }

  @Test fun cpuCoresBackendInitAndCpuChecks() {
    val cores = js.call().also { llama.getNumberOfCPUCores(it.promise) }
    assertEquals(Runtime.getRuntime().availableProcessors(), cores.value)
    val init = js.call().also { llama.llamaBackendInit("", false, false, it.promise) }.await()
    assertNull(init.error)
    assertTrue(js.call().also { llama.isCPUi8mmSupported(it.promise) }.value is Boolean)
    assertTrue(js.call().also { llama.isCPUDotProdSupported(it.promise) }.value is Boolean)
  }

  @Test fun replWidgetRunsTheReplInTheServiceAndRelaysItsEventsToJs() {
    val (service, repl) = widgetService()
    val nm = app.getSystemService(NotificationManager::class.java)!!
    // The service creates its notification channel and posts a foreground notification before the
    // REPL answers.
    assertNotNull(nm.getNotificationChannel(LaylaInferenceService.LLAMACPP_INFERENCE_SERVICE_CHANNEL))
    assertEquals("Layla is thinking...", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    val widget = widgets().single()
    assertNotNull(widget.findViewById(R.id.floating_icon))
    // The widget is added as an application overlay window, which needs the overlay permission
    // granted in widgetService.
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (widget.layoutParams as WindowManager.LayoutParams).type)
    js.awaitEvent("REPL_READY")
    assertEquals("world big hello", chat("hello big world"))

    // MainApplication's lifecycle broadcasts reach the service's receiver.
    val lifecycle = MainApplication.AppLifecycleListener(app as MainApplication)
    // Going to the background sends a broadcast to the service; idling the main looper delivers it
    // before the flag is read.
    lifecycle.onStop(ProcessLifecycleOwner.get())
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(true, field(service, "isBackground"))
    lifecycle.onStart(ProcessLifecycleOwner.get())
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(false, field(service, "isBackground"))

    // When its REPL ends, the service releases the wakelock and stops itself.
    replStart(missing)
    // Ending the loop lets the thread finish; the join waits at most five seconds before the
    // wakelock and the self-stop are checked.
    repl.join(5000)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun killExtraStopsTheServiceAndDestroyRemovesTheWidget() {
    val (service, repl) = widgetService()
    assertEquals(true, js.call().also { llama.killReplWidget(it.promise) }.value)
    // killReplWidget starts the service again with a kill extra of 1, which is delivered here by
    // hand.
    val kill = shadowOf(app).nextStartedService
    assertEquals(1, kill.getIntExtra("kill", 0))
    service.onStartCommand(kill, 0, 2)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertTrue(shadowOf(service).isForegroundStopped)
    // Handling the kill clears the service's thread reference.
    assertNull(field(service, "thread"))
    service.onDestroy()
    assertTrue(widgets().isEmpty())
    // A destroyed service no longer takes the app's lifecycle broadcasts.
    MainApplication.AppLifecycleListener(app as MainApplication).onStop(ProcessLifecycleOwner.get())
    shadowOf(Looper.getMainLooper()).idle()
    // The receiver was unregistered on destroy, so the stop broadcast above leaves the flag false.
    assertEquals(false, field(service, "isBackground"))
    // The REPL loop is ended here and its thread joined so that it does not outlive the test.
    replStart(missing)
    repl.join(5000)
  }

  @Test fun withoutOverlayPermissionNothingStarts() {
    ShadowSettings.setCanDrawOverlays(false)
    // Without overlay permission, the widget start rejects and no service intent is sent.
    assertEquals("Error: MISSING_PERMISSION", startWidget(file("model.gguf")).error)
    assertEquals("Error: MISSING_PERMISSION", js.call().also { llama.isAppearOnTopGranted(it.promise) }.error)
    // Killing resolves true even when nothing was started, and it starts no service.
    assertEquals(true, js.call().also { llama.killReplWidget(it.promise) }.value)
    assertNull(shadowOf(app).nextStartedService)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, js.call().also { llama.isAppearOnTopGranted(it.promise) }.value)
  }

  @Test fun widgetTapOpensMainActivityAndADragMovesIt() {
    val (_, repl) = widgetService()
    val widget = widgets().single()
    fun touch(action: Int, x: Float, y: Float) = widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    touch(MotionEvent.ACTION_DOWN, 300f, 400f)
    // A release 5 and 9 pixels from the press counts as a tap and opens MainActivity in a new
    // task, clearing any activities above it.
    touch(MotionEvent.ACTION_UP, 305f, 409f)
    val open = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, open.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, open.flags)

    touch(MotionEvent.ACTION_DOWN, 300f, 400f)
    touch(MotionEvent.ACTION_MOVE, 340f, 430f)
    val params = widget.layoutParams as WindowManager.LayoutParams
    // The drag moves 40 pixels right and 30 down from the press, and the widget's window is then
    // expected at (90, 130).
    assertEquals(90 to 130, params.x to params.y)
    touch(MotionEvent.ACTION_UP, 340f, 430f)
    assertNull(shadowOf(app).nextStartedActivity) // a drag opens nothing

    touch(MotionEvent.ACTION_DOWN, 0f, 0f)
    // The 200 ms wait between press and release turns this touch into a long press rather than a
    // tap.
    Thread.sleep(200)
    touch(MotionEvent.ACTION_UP, 0f, 0f)
    assertNull(shadowOf(app).nextStartedActivity) // nor does a long press
    replStart(missing)
    repl.join(5000)
  }
}
