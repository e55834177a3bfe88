/*
 * Exercises the plug-in's activities and receivers the way its host automation app would. Config
 * screens are opened by intent with any saved bundle. Actions and condition queries go out as
 * ordered broadcasts, and a final receiver captures their result code and variables. Tests cover
 * the infer-task setting, which starts HeadlessJsService, and the task-complete event, which an
 * inference raises and which is queried with pass-through data. They also cover the background
 * inference setting with its overlay permission and the background work activity's delayed result.
 */
package com.misalio.tasker

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.ObjectMapper
import com.misalio.HeadlessJsService
import com.misalio.databinding.ActivityConfigNewInferTaskBinding
import com.misalio.taskmgr.TaskMgr
import com.misalio.tasker.infer.ActivityBackgroundWork
import com.misalio.tasker.infer.ActivityConfigNewInferTask
import com.misalio.tasker.infer.InferInBackgroundActivity
import com.misalio.tasker.infer.channelResult
import com.misalio.tasker.taskcompleteevent.ActivityConfigTaskCompleteEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/** Drives the plug-in as Tasker does: config screens by intent, actions and queries by ordered broadcast. */
@RunWith(RobolectricTestRunner::class)
class TaskerPluginTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A temporary model file with a .gguf name, deleted when the JVM exits, so that inference runs
     * on a file that exists.
     */
    private val model = File.createTempFile("model", ".gguf").apply { writeText("GGUF"); deleteOnExit() }.path
    /**
     * The extra under which the host passes and receives a setting's saved bundle.
     */
    private val bundleKey = "com.twofortyfouram.locale.intent.extra.BUNDLE"

    /** Opens a config screen as Tasker does, optionally editing [saved]; returns it and its binding. */
    private fun <A : Activity> configure(cls: Class<A>, action: String, saved: Bundle? = null): A {
        val intent = Intent(action).setClass(app, cls)
        saved?.let { intent.putExtra(bundleKey, it) }
        // setup() takes the activity through create, start and resume, so the screen has loaded
        // any saved values.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun views(activity: Activity) =
        ActivityConfigNewInferTaskBinding.bind((activity.requireViewById<ViewGroup>(android.R.id.content)).getChildAt(0))

    /** The result Tasker gets back from a finished config screen. */
    private fun saved(activity: Activity): Intent {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    /** Sends [action] with [bundle] as Tasker does and waits for the plug-in's answer: code and variables. */
    private fun tasker(action: String, bundle: Bundle, passThrough: Bundle? = null): Pair<Int, Bundle> {
        // Limits the broadcast to this app's package so only the plug-in's receivers get it.
        val intent = Intent(action).setPackage(app.packageName).putExtra(bundleKey, bundle)
        passThrough?.let { intent.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", it) }
        var answer: Pair<Int, Bundle>? = null
        // The final receiver runs after the plug-in's receivers and reads the result code and the
        // variables bundle that they set.
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answer = resultCode to getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES")!!
            }
        }, null, 0, null, null)
        // The plug-in may answer later, so the main looper is idled in a loop for up to 20
        // seconds; on a timeout, the non-null assertion below fails the test.
        val end = System.currentTimeMillis() + 20000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer!!
    }

    private fun fire(bundle: Bundle) = tasker("com.twofortyfouram.locale.intent.action.FIRE_SETTING", bundle)

    private fun inferInBackgroundSetting(modelPath: String): Bundle {
        ShadowSettings.setCanDrawOverlays(true)
        val screen = configure(InferInBackgroundActivity::class.java, "com.twofortyfouram.locale.intent.action.EDIT_SETTING",
            Bundle().apply { putString("model_path", modelPath); putString("antiprompt", "|") })
        // Leaving the screen with back saves its current values as the result.
        screen.onBackPressed()
        // Tasker replaces the variables in the keys it was told to before firing.
        return saved(screen).getBundleExtra(bundleKey)!!.apply { putString("sysprompt", "Be brief"); putString("prompt", "Hi") }
    }

    @Test
    fun createInferTask_configuredThenFired_startsTheTaskAndReturnsItsId() {
        val screen = configure(ActivityConfigNewInferTask::class.java, "com.twofortyfouram.locale.intent.action.EDIT_SETTING",
            Bundle().apply { putString("model_path", "/models/a.gguf"); putString("sys_prompt_start", "<s>") })
        assertEquals("<s>", views(screen).editTextSysPromptStart.text.toString())
        views(screen).editTextAntiprompt.setText("|")
        screen.onBackPressed()

        val result = saved(screen)
        val bundle = result.getBundleExtra(bundleKey)!!
        assertEquals("/models/a.gguf", bundle.getString("model_path"))
        assertEquals("|", bundle.getString("antiprompt"))
        // The sysprompt field is saved as a variable reference; the host replaces it before firing
        // because the replace keys list it.
        assertEquals("%sysprompt", bundle.getString("sysprompt"))
        assertTrue(bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS")!!.split(" ").containsAll(listOf("sysprompt", "prompt")))
        assertTrue(result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB")!!.contains("antiprompt: |"))
        // Each relevant variable entry starts with the variable's name and a newline, followed by
        // its label lines.
        assertTrue(result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES")!!.any { it.startsWith("%taskId\n") })

        // Does the host's replacement of %sysprompt before firing.
        bundle.putString("sysprompt", "Be brief")
        val (code, vars) = fire(bundle)
        assertEquals(Activity.RESULT_OK, code)
        val started = shadowOf(app).nextStartedService
        assertEquals(HeadlessJsService::class.java.name, started.component!!.className)
        // The task ID returned to the host is the same one the started service receives.
        assertEquals(vars.getString("%taskId"), started.getStringExtra("taskId"))
        assertEquals("createInferTask", started.getStringExtra("action"))
        assertEquals("/models/a.gguf", started.getStringExtra("modelPath"))
        assertEquals("Be brief", started.getStringExtra("sysprompt"))
    }

    @Test
    fun taskCompleteEvent_isNotConfigurable_andFinishesForTaskerAtOnce() {
        val screen = configure(ActivityConfigTaskCompleteEvent::class.java, "net.dinglisch.android.tasker.ACTION_EDIT_EVENT")
        val result = saved(screen)
        // The screen finishes with a result without ever setting a content view.
        assertNull(screen.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertTrue(result.getStringArrayExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES")!!.toList()
            .containsAll(listOf("%taskid\nTask Id\nTask Id", "%output\nTask Output\nTask Output")))
    }

    @Test
    fun taskCompleteEvent_raisedByExecuteInfer_isSatisfiedWithTheTaskAndItsResult() {
        val event = saved(configure(ActivityConfigTaskCompleteEvent::class.java, "net.dinglisch.android.tasker.ACTION_EDIT_EVENT"))
            .getBundleExtra(bundleKey)!!
        val task = TaskMgr.Task().apply {
            id = "t1"; type = "infer"
            inputJSON = """{"modelPath":"$model","msgs":[{"role":"user","msg":"Hi"}],"inputPrefix":"U:","inputSuffix":"A:","antiPrompt":"|","replyStart":"","sysPromptStart":"","sysPromptEnd":""}"""
        }
        // An empty error means the inference task succeeded and the event query was requested.
        TaskMgr.executeInfer(app, task, false)
        assertEquals("", task.error)

        // The completed task asks the host to re-query the event, naming the event's config
        // activity and attaching pass-through data.
        val request = shadowOf(app).broadcastIntents.last { it.action == "com.twofortyfouram.locale.intent.action.REQUEST_QUERY" }
        assertEquals(ActivityConfigTaskCompleteEvent::class.java.name, request.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"))
        // Querying with that pass-through data yields result code 16, which the test treats as
        // satisfied, together with the task's ID and result text.
        val (code, vars) = tasker("com.twofortyfouram.locale.intent.action.QUERY_CONDITION", event,
            request.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA"))
        assertEquals(16, code)
        assertEquals("t1", vars.getString("%taskid"))
        assertEquals(ObjectMapper().readTree(task.outputJSON)["result"].asText(), vars.getString("%output"))
    }

    @Test
    fun inferInBackground_fired_returnsTheInferenceResult() {
        val (code, vars) = fire(inferInBackgroundSetting(model))
        assertEquals(Activity.RESULT_OK, code)
        // The result variable holds JSON whose result field is the reply text.
        val result = ObjectMapper().readTree(vars.getString("%result"))["result"].asText()
        // The stand-in engine replies with the prompt's words, so Tasker's prompt must have reached it.
        assertTrue(result.contains("Hi"))
        assertTrue(vars.containsKey("%time_taken"))
    }

    @Test
    fun inferInBackground_failsForTaskerWhenInferenceErrs() {
        // A .bin model path is refused, and result code 2 marks the failure for the host.
        val (code, vars) = fire(inferInBackgroundSetting("/models/a.bin"))
        assertEquals(2, code)
        assertEquals("Unsupported model type.", vars.getString("%errmsg"))
    }

    @Test
    fun inferInBackground_withoutOverlayPermission_sendsUserToSettingsAndFailsWhenFired() {
        val setting = inferInBackgroundSetting(model)
        ShadowSettings.setCanDrawOverlays(false)
        // Reopening the screen without overlay permission sends the user to the system overlay
        // settings for this package, and the screen waits for the result.
        val screen = configure(InferInBackgroundActivity::class.java, "com.twofortyfouram.locale.intent.action.EDIT_SETTING")
        val sent = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, sent.intent.action)
        assertEquals("package:${app.packageName}", sent.intent.dataString)
        assertFalse(screen.isFinishing)
        // Coming back from the settings, even cancelled, finishes the screen with a saved bundle.
        shadowOf(screen).receiveResult(sent.intent, Activity.RESULT_CANCELED, null)
        assertTrue(saved(screen).hasExtra(bundleKey))

        // The setting that was saved while permission was granted now fails when fired.
        val (code, vars) = fire(setting)
        assertEquals(2, code)
        assertTrue(vars.getString("%errmsg")!!.contains("draw overlays"))
    }

    @Test
    fun backgroundWork_sendsItsResultAfterFiveSecondsAndFinishes() {
        val activity = Robolectric.buildActivity(ActivityBackgroundWork::class.java).setup().get()
        // Just short of the five-second delay, nothing has been sent on the channel yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertTrue(channelResult.tryReceive().isFailure)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("this is a test result from background work", runBlocking { channelResult.receive() })
        // Idling once more lets the activity finish after its result has been sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
