/*
 * Checks that each AgentOSIntegrations call fires the right intent to another app. install
 * registers a fake activity with the shadow package manager so that the intent resolves. call runs
 * a module method with a JsSide promise and waits for it to settle. started pops the next activity
 * the app launched and lists its action followed by the named extras. With no matching handler
 * installed, every call is expected to reject and start nothing.
 */
package com.misalio.agentosintegrations

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.AlarmClock
import android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME
import android.provider.CalendarContract.EXTRA_EVENT_END_TIME
import android.provider.CalendarContract.Events
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import com.misalio.JsSide
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentOSIntegrationsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JsSide(app)
  private val agent = js.module<AgentOSIntegrations>()

  /** Installs another app whose activity takes [action]. */
  private fun install(name: String, action: String, data: IntentFilter.() -> Unit = {}) =
    with(shadowOf(app.packageManager)) {
      // addActivityIfNotPresent makes a repeated install of the same name harmless. Implicit
      // activity intents resolve only against filters with CATEGORY_DEFAULT, so the filter gets
      // that category.
      val activity = ComponentName("org.$name", "org.$name.Main").also { addActivityIfNotPresent(it) }
      addIntentFilterForActivity(activity, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); data() })
    }

  private fun call(job: (Promise) -> Unit) = js.call().also { job(it.promise) }.await()
  /**
   * The extras are read with get, so each keeps its stored type, such as the Boolean and Long
   * values the calendar case compares.
   */
  private fun started(vararg extras: String): List<Any?> =
    shadowOf(app).nextStartedActivity.let { i -> listOf(i.action) + extras.map { i.extras!!.get(it) } }

  @Test
  fun playMusicStartsThePlayerWithTheQuery() {
    install("music", MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
    assertNull(call { agent.playMusic("jazz", it) }.error)
    // The media-focus extra is expected to be the audio entry content type alongside the query.
    assertEquals(listOf(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, "jazz", MediaStore.Audio.Media.ENTRY_CONTENT_TYPE),
      started("query", MediaStore.EXTRA_MEDIA_FOCUS))
  }

  @Test
  fun createEventOpensTheCalendarInsertScreen() {
    // A filter with a scheme and authority matches only intents whose data has them. Resolving
    // here therefore shows the insert intent carries a content URI on the calendar authority.
    install("calendar", Intent.ACTION_INSERT) { addDataScheme("content"); addDataAuthority("com.android.calendar", null) }
    // Start and end times go in as strings but are expected back as Long extras, so the module
    // parses them.
    assertNull(call { agent.createEvent("Dentist", "Bring form", true, "1767254400000", "1767258000000", it) }.error)
    assertEquals(listOf(Intent.ACTION_INSERT, "Dentist", "Bring form", true, 1767254400000L, 1767258000000L),
      started(Events.TITLE, Events.DESCRIPTION, Events.ALL_DAY, EXTRA_EVENT_BEGIN_TIME, EXTRA_EVENT_END_TIME))
  }

  @Test
  fun createNoteGoesToANotesAppElseToTheShareChooser() {
    install("share", Intent.ACTION_SEND) { addDataType("text/plain") }
    assertNull(call { agent.createNote("Shop", "milk", it) }.error)
    // With only a share handler installed, a chooser is expected. It wraps an ACTION_SEND
    // text/plain intent that carries the title as subject and the body as text.
    val (chooser, share) = started(Intent.EXTRA_INTENT)
    assertEquals(Intent.ACTION_CHOOSER, chooser)
    assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Shop", "milk"), with(share as Intent) {
      listOf(action, type, getStringExtra(Intent.EXTRA_SUBJECT), getStringExtra(Intent.EXTRA_TEXT)) })

    // Once an app handles CREATE_NOTE, the same call goes straight to it instead of the chooser.
    install("notes", "com.google.android.gms.actions.CREATE_NOTE")
    assertNull(call { agent.createNote("Shop", "milk", it) }.error)
    assertEquals(listOf("com.google.android.gms.actions.CREATE_NOTE", "Shop", "milk"),
      started("com.google.android.gms.actions.extra.NAME", "com.google.android.gms.actions.extra.TEXT"))
  }

  @Test
  fun setTimerStartsTheClockWithoutItsScreen() {
    install("clock", AlarmClock.ACTION_SET_TIMER)
    // Unlike the other calls, setTimer resolves with a message string. The length is passed
    // through unchanged as an Int extra, and SKIP_UI is set.
    assertEquals("Timer intent sent successfully.", call { agent.setTimer(90, "Tea", it) }.value)
    assertEquals(listOf(AlarmClock.ACTION_SET_TIMER, 90, "Tea", true),
      started(AlarmClock.EXTRA_LENGTH, AlarmClock.EXTRA_MESSAGE, AlarmClock.EXTRA_SKIP_UI))
  }

  @Test
  fun eachRejectsWhenNoAppHandlesIt() {
    for (job in listOf<(Promise) -> Unit>({ agent.playMusic("jazz", it) }, { agent.createNote("a", "b", it) },
        { agent.createEvent("a", "b", false, "1", "2", it) }))
      // The first three calls share one rejection code and message, while setTimer uses its own
      // NO_APP_FOUND code. A null nextStartedActivity afterwards confirms that no rejected call
      // launched anything.
      assertEquals("ERROR: There are no apps on your phone that can handle this action.", call(job).error)
    assertEquals("NO_APP_FOUND: No app found to handle setting a timer.", call { agent.setTimer(60, "x", it) }.error)
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
