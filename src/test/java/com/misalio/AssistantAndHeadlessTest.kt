/*
 * Tests the voice-assistant entry points and the headless JavaScript service on Robolectric. A
 * LaylaAssistantSessionService session is driven through onShow and onHandleAssist in both orders,
 * and the activities it started are read back from the shadow application. LaylaAssistantActivity
 * is checked to pass its initialProps to React as launch options. The recognition service is
 * reached through a hand-built RecognitionService.Callback whose listener records errors.
 * HeadlessJsService's protected getTaskConfig is called by reflection to check which intents start
 * a JS task.
 */
package com.misalio

import android.content.AttributionSource
import android.content.Intent
import android.os.Bundle
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.facebook.react.ReactDelegate
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.misalio.assistant.LaylaAssistantActivity
import com.misalio.assistant.LaylaAssistantSessionService
import com.misalio.assistant.LaylaRecognitionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AssistantAndHeadlessTest {
  private val app = shadowOf(RuntimeEnvironment.getApplication())

  // The posted finish() needs the system's session token, so the main looper is not idled here.
  private fun session() = Robolectric.buildService(LaylaAssistantSessionService::class.java).create().get().onNewSession(null)

  /**
   * generateSequence stops at the first null from nextStartedActivity, so this drains every launch
   * in order. Each launch must target LaylaAssistantActivity and have FLAG_ACTIVITY_NEW_TASK set;
   * the flag is checked through a mask, so other flags may also be present. The result lists the
   * initialMessage each launch carried, or null where it carried none.
   */
  private fun launchedMessages(): List<String?> = generateSequence { app.nextStartedActivity }.map {
    assertEquals(LaylaAssistantActivity::class.java.name, it.component?.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    it.getBundleExtra("initialProps")?.getString("initialMessage")
  }.toList()

  @Test fun showLaunchesAssistantOnce() {
    val session = session()
    // Both callbacks run, yet exactly one launch is expected, so the session starts the activity
    // once. With onShow first, the launch carries the greeting.
    session.onShow(null, 0)
    session.onHandleAssist(Bundle(), null, null)
    assertEquals(listOf("Hello! How can I help?"), launchedMessages())
  }

  @Test fun assistantActivityHandsTheMessageToReact() {
    val props = Bundle().apply { putString("initialMessage", "Hello! How can I help?") }
    val intent = Intent(RuntimeEnvironment.getApplication(), LaylaAssistantActivity::class.java).putExtra("initialProps", props)
    val activity = Robolectric.buildActivity(LaylaAssistantActivity::class.java, intent).setup().get()
    // mLaunchOptions is private in ReactDelegate, so reflection reads the bundle the activity
    // handed over. If React Native renames the field, getDeclaredField throws.
    val options = ReactDelegate::class.java.getDeclaredField("mLaunchOptions").apply { isAccessible = true }
      .get(activity.reactDelegate) as Bundle?
    assertEquals("Hello! How can I help?", options?.getString("initialMessage"))
  }

  @Test fun assistFirstPassesTheScreenMessage() {
    val session = session()
    session.onHandleAssist(Bundle(), null, null)
    // Here the assist data arrives before the show, so the single launch is expected to carry the
    // screen-reading message instead of the greeting.
    session.onShow(null, 0)
    assertEquals(listOf("Reading from the screen..."), launchedMessages())
  }

  @Test fun recognitionAnswersClientError() {
    // The framework's binder checks RECORD_AUDIO through a system service Robolectric lacks, so the
    // callback it would build is built here and handed to the service as the binder does.
    val service = Robolectric.buildService(LaylaRecognitionService::class.java).create().get()
    val errors = mutableListOf<Any?>()
    // The proxy answers every IRecognitionListener method with null. It records only the first
    // argument of onError, which is the error code.
    val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, args ->
      if (m.name == "onError") errors += args[0]; null
    }
    // Callback's constructor is not public, so it is reached by reflection. It is given the
    // service, the recording listener and an attribution built from this process's uid.
    val callback = RecognitionService.Callback::class.java
      .getDeclaredConstructor(RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java).apply { isAccessible = true }
      .newInstance(service, listener, AttributionSource.Builder(android.os.Process.myUid()).build())
    // onStartListening is protected and is invoked directly with an empty Intent. The service is
    // expected to report ERROR_CLIENT through the callback exactly once.
    LaylaRecognitionService::class.java.getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
      .apply { isAccessible = true }.invoke(service, Intent(), callback)
    assertEquals(listOf<Any?>(SpeechRecognizer.ERROR_CLIENT), errors)
  }

  /**
   * The service is built but never created, so only getTaskConfig's own logic runs on the given
   * intent, which may be null.
   */
  private fun taskConfig(intent: Intent?) = HeadlessJsService::class.java
    .getDeclaredMethod("getTaskConfig", Intent::class.java).apply { isAccessible = true }
    .invoke(Robolectric.buildService(HeadlessJsService::class.java).get(), intent) as HeadlessJsTaskConfig?

  @Test fun extrasStartTextProcessingTask() {
    // A "text" extra is expected to yield the TextProcessingService task. Its data carries the
    // text, its timeout is 10000 ms, and it may not run while the app is in the foreground.
    val config = taskConfig(Intent().putExtra("text", "hello"))!!
    assertEquals("TextProcessingService", config.taskKey)
    assertEquals("hello", config.data?.getString("text"))
    assertEquals(10000L, config.timeout)
    assertEquals(false, config.isAllowedInForeground)
  }

  @Test fun noExtrasNoTask() {
    // Both an Intent without extras and a null Intent must yield no task.
    assertNull(taskConfig(Intent()))
    assertNull(taskConfig(null))
  }
}
