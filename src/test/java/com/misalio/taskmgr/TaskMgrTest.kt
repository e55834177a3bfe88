/*
 * Drives the task manager module through its promise-returning calls against a temporary queue
 * folder of pending, completed and error files, and checks where each task file ends up. Each test
 * writes task files, calls one queue entry point through `settle`, then reads the folders and
 * broadcasts. Direct runs, the foreground widget service and the WorkManager job are covered in
 * turn. Pipe-backed models let tests hold a task mid-run to observe progress text and stopping.
 */
package com.misalio.taskmgr

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.Promise
import com.misalio.JsSide
import com.misalio.tasker.taskcompleteevent.ActivityConfigTaskCompleteEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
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
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class TaskMgrTest {
  /**
   * Gives each test a fresh empty root, so the queue folders never carry files across tests.
   */
  @get:Rule val tmp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  private val js by lazy { JsSide(app) }
  private val mgr by lazy { js.module<TaskMgr>() }
  private lateinit var dir: File
  private lateinit var model: File

  @Before fun folders() {
    dir = tmp.root
    // The module reads tasks from `pending` and moves each into `completed` or `error`, so all
    // three must exist beforehand.
    listOf("pending", "completed", "error").forEach { File(dir, it).mkdir() }
    // A readable `.gguf` file, the model path that infer tasks load successfully in these tests.
    model = File(dir, "m.gguf").apply { writeText("GGUF") }
  }

  private fun task(id: String, type: String, inputJSON: String) =
    File(dir, "pending/$id").writeText(JSONObject().put("type", type).put("inputJSON", inputJSON).toString())

  private fun infer(id: String, modelPath: String = model.path, antiPrompt: String = "\n") = task(id, "infer", JSONObject()
    .put("modelPath", modelPath).put("msgs", JSONArray().put(JSONObject().put("role", "user").put("msg", "how are you")))
    .put("inputPrefix", "User: ").put("antiPrompt", antiPrompt).put("inputSuffix", "Bot:").put("replyStart", "").toString())

  private fun summarise(id: String, modelPath: String) =
    task(id, "summarise", JSONObject().put("modelPath", modelPath).put("content", "Tasks run late.  Then they end.").toString())

  /**
   * Parses a filed task back as JSON so its `outputJSON` and `error` fields can be checked.
   */
  private fun filed(folder: String, id: String) = JSONObject(File(dir, "$folder/$id").readText())
  /**
   * Throws if the folder is missing, which tests that delete a folder must avoid calling.
   */
  private fun files(folder: String) = File(dir, folder).list()!!.toSet()
  /**
   * Opens a call on the JS side, hands its promise to the module method, and blocks until the
   * promise settles, giving its `error` or `value`.
   */
  private fun settle(call: (Promise) -> Unit) = js.call().also { call(it.promise) }.await()
  /**
   * Tasker request-query broadcasts the app sent; a completed task raises one.
   */
  private fun taskerQueries() =
    shadowOf(app).broadcastIntents.filter { it.action == "com.twofortyfouram.locale.intent.action.REQUEST_QUERY" }

  @Test fun inferTaskIsCompletedWithItsReplyAndRaisesTaskerEvent() {
    infer("t1")
    assertNull(settle { mgr.executeTaskQueue(dir.path, it) }.error)
    assertEquals(setOf("t1"), files("completed"))
    val done = filed("completed", "t1")
    // The expected reply is the prompt's words reversed: "User: how are you", the anti-prompt
    // "\n", then "Bot:".
    assertEquals("""{"result":"Bot: you are how User:"}""", done.getString("outputJSON"))
    assertEquals("", done.getString("error"))
    val query = taskerQueries().single()
    // The query names the completion event's config activity and passes the task id and reply text
    // as pass-through data.
    assertEquals(ActivityConfigTaskCompleteEvent::class.java.name, query.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"))
    val data = query.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA")!!
    assertEquals("t1" to "Bot: you are how User:", data.getString("taskid") to data.getString("output"))

    // With an empty anti-prompt, "you" and "Bot:" join into one word, so the reversed reply starts
    // "youBot:".
    infer("t2", antiPrompt = "")
    assertNull(settle { mgr.executeTaskQueue(dir.path, it) }.error)
    assertEquals("""{"result":"youBot: are how User:"}""", filed("completed", "t2").getString("outputJSON"))
  }

  @Test fun summariseCompletesAndUnknownTypesStayPending() {
    summarise("s", model.path)
    task("u", "translate", "{}")
    assertNull(settle { mgr.executeTaskQueue(dir.path, it) }.error)
    // The expected summary keeps only the first sentence of the content.
    assertEquals("""{"result":"Tasks run late."}""", filed("completed", "s").getString("outputJSON"))
    // A task of an unknown type is neither run nor filed elsewhere.
    assertEquals(setOf("u"), files("pending"))
  }

  @Test fun failingTasksAreFiledUnderErrorWithTheirMessage() {
    // Malformed `inputJSON` fails only this task; it is filed under `error` with the parser's
    // message.
    task("json", "infer", "{oops")
    // A model that is not `.gguf` is refused by its type, before any load is attempted.
    infer("bin", File(dir, "m.bin").path)
    infer("gone", File(dir, "gone.gguf").path)
    summarise("nosum", File(dir, "gone.bin").path)
    assertNull(settle { mgr.executeTaskQueue(dir.path, it) }.error)
    assertEquals(emptySet<String>(), files("pending"))
    assertTrue(filed("error", "json").getString("error").startsWith("Unexpected character ('o'"))
    assertEquals("Unsupported model type.", filed("error", "bin").getString("error"))
    assertEquals("failed to load model: $dir/gone.gguf", filed("error", "gone").getString("error"))
    assertEquals("model not found: $dir/gone.bin", filed("error", "nosum").getString("error"))
    // Failed tasks raise no Tasker query.
    assertEquals(emptyList<Intent>(), taskerQueries())

    // A result that can't be written leaves its task pending.
    File(dir, "completed").delete()
    infer("kept")
    assertNull(settle { mgr.executeTaskQueue(dir.path, it) }.error)
    assertEquals(setOf("kept"), files("pending"))
  }

  @Test fun executeTaskIdRunsThatTaskOnlyAndUnreadableQueueRejects() {
    infer("a")
    infer("b")
    assertNull(settle { mgr.executeTaskId(dir.path, "a", it) }.error)
    // Running an id that is already completed still resolves without error.
    assertNull(settle { mgr.executeTaskId(dir.path, "a", it) }.error)
    // Task `b` was never named, so it stays pending.
    assertEquals(setOf("a") to setOf("b"), files("completed") to files("pending"))
    // Unlike bad `inputJSON`, a task file that is not JSON rejects the whole queue call, and no
    // task is moved.
    File(dir, "pending/junk").writeText("not json")
    assertTrue(settle { mgr.executeTaskQueue(dir.path, it) }.error!!.startsWith("ERROR: Unrecognized token 'not'"))
    assertEquals(setOf("b", "junk"), files("pending"))
  }

  /** Tasks whose model is a pipe wait until the test feeds it a byte, as a model still loading. */
  private fun gate() = File(dir, "gate.gguf").also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
  /**
   * Opening the write end of a pipe blocks until a task opens it to read, so this also waits for a
   * task to reach its model.
   */
  private fun open(gate: File) = FileOutputStream(gate).use { it.write(1) }
  private fun startWidget(csvTaskIds: String?): TaskMgrService {
    ShadowSettings.setCanDrawOverlays(true)
    // The call resolves `true` once it has asked for the service; the service is then built from
    // that start intent and given start id 1.
    assertEquals(true, settle { mgr.executeTaskQueueWidget(dir.path, csvTaskIds, it) }.value)
    return Robolectric.buildService(TaskMgrService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
  }
  private fun text(service: TaskMgrService) =
    shadowOf(service).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  @Test fun widgetServiceRunsTheCsvTasksWithProgressText() {
    val gate = gate()
    infer("a", gate.path)
    infer("b")
    infer("c", gate.path)
    val service = startWidget("a,c")
    // The running widget adds exactly one overlay view to the window manager.
    assertEquals(1, Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.size)
    for (n in 1..2) {
      // Progress counts only the CSV-listed tasks: "a" is 1/2 and "c" is 2/2, each released by one
      // byte on the gate.
      js.until("task $n/2") { text(service) == "Processing task $n/2" }
      open(gate)
    }
    js.until("stop") { shadowOf(service).isStoppedBySelf }
    // The service drops its foreground notification when the run ends.
    assertNull(shadowOf(service).lastForegroundNotification)
    assertEquals(setOf("a", "c") to setOf("b"), files("completed") to files("pending"))
  }

  @Test fun killStopsTheServiceAfterTheRunningTask() {
    val gate = gate()
    infer("x", gate.path)
    infer("y", gate.path)
    val service = startWidget(null)
    js.until("task 1/2") { text(service) == "Processing task 1/2" }
    // The kill call itself resolves `true`; its effect comes from the next start intent, delivered
    // here as start id 2.
    assertEquals(true, settle { mgr.killTaskQueueWidget(it) }.value)
    service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    assertTrue(shadowOf(service).isStoppedBySelf)
    open(gate)
    // The held task still finishes after the stop, so the test waits for the wake lock to be
    // released before counting files.
    js.until("the run to end") { !ShadowPowerManager.getLatestWakeLock().isHeld }
    // Only `x` ran; `y` was left pending by the kill.
    assertEquals(1 to 1, files("completed").size to files("pending").size)
  }

  @Test fun widgetServiceStopsWhenThePendingFolderIsUnreadable() {
    File(dir, "pending").delete()
    val service = startWidget(null)
    js.until("stop") { shadowOf(service).isStoppedBySelf }
    // With no pending folder the service leaves the foreground and releases its wake lock without
    // running anything.
    assertTrue(shadowOf(service).isForegroundStopped)
    assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test fun widgetNeedsOverlayPermission() {
    ShadowSettings.setCanDrawOverlays(false)
    // Without overlay permission the call rejects and no service is started.
    assertEquals("Error: MISSING_PERMISSION", settle { mgr.executeTaskQueueWidget(dir.path, null, it) }.error)
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test fun stopBroadcastStopsTheService() {
    app.sendBroadcast(Intent("com.misalio.taskmgr.STOP_SERVICE"))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(TaskMgrService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  private fun workManager(): WorkManager {
    // A synchronous executor runs enqueued work on the calling thread, so it finishes before the
    // next assertion.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return WorkManager.getInstance(app)
  }
  /**
   * `single()` fails if kicking off twice created a second work item under this unique name.
   */
  private fun queuedWork(wm: WorkManager) = wm.getWorkInfosForUniqueWork("backgroundTaskQueue").get().single()

  @Test fun workerRunsTheQueueOnceTheDeviceIsIdle() {
    val wm = workManager()
    infer("w")
    assertNull(settle { mgr.kickOffBackgroundTaskQueue(dir.path, it) }.error)
    assertNull(settle { mgr.kickOffBackgroundTaskQueue(dir.path, it) }.error)
    val work = queuedWork(wm)
    // The work waits on its constraints, so the task is still pending.
    assertEquals(WorkInfo.State.ENQUEUED to setOf("w"), work.state to files("pending"))
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    assertEquals(WorkInfo.State.SUCCEEDED to setOf("w"), wm.getWorkInfoById(work.id).get()!!.state to files("completed"))
    // The worker's foreground notification arrives as an extra of a started service intent.
    val notification = shadowOf(app).nextStartedService.getParcelableExtra<Notification>("KEY_NOTIFICATION")!!
    assertEquals("Layla Task Manager", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Cancel", notification.actions.single().title)
  }

  @Test fun cancelledQueueNeverRuns() {
    val wm = workManager()
    infer("w")
    assertNull(settle { mgr.kickOffBackgroundTaskQueue(dir.path, it) }.error)
    val work = queuedWork(wm)
    assertNull(settle { mgr.cancelBackgroundTasksQueue(it) }.error)
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    // Cancelled work stays cancelled even after its constraints are met, and the task is never
    // run.
    assertEquals(WorkInfo.State.CANCELLED to setOf("w"), queuedWork(wm).state to files("pending"))
  }
}
