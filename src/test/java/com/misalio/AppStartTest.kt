/*
 * Robolectric tests of the app's start-up. JsSide builds the app's own packages to check that the
 * expected modules and view managers are registered. MainActivity is launched to check its React
 * component name and the orientation it requests for each screen qualifier. The process lifecycle
 * is attached by hand so the test can watch the lifecycle broadcasts sent as the app moves to the
 * foreground and back.
 */
package com.misalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun hostCreatesEveryModuleAndViewManager() {
    val js = JsSide(app)
    // containsAll fails only when a listed name is absent, so the host may register further
    // modules or view managers without breaking this check.
    assertTrue(js.modules.keys.containsAll(listOf("LlamaCpp", "Tokenizers", "CTranslate2", "TaskMgr",
      "StableDiffusion", "RNCubism", "AgentOSIntegrations", "Executorch", "LiteRtLm", "LaylaNativeUtils")))
    assertTrue(js.viewManagers.keys.containsAll(listOf("CubismView", "VectorDrawable")))
  }

  @Test fun processStartAndStopBroadcastForegroundThenBackground() {
    val seen = mutableListOf<String?>()
    // The receiver is registered before the activity starts, so the first FOREGROUND broadcast is
    // not missed. seen keeps every eventName in arrival order, so lastOrNull gives the latest
    // transition.
    LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) { seen += intent.getStringExtra("eventName") }
    }, IntentFilter("com.misalio.LlamaCppServiceLifecycle"))
    // androidx.startup's provider attaches the process lifecycle to the app on a device; Robolectric runs no providers.
    ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("FOREGROUND", seen.lastOrNull())
    activity.pause().stop()
    // ProcessLifecycleOwner sends its stop event after a delay once the last activity stops. For
    // that reason the looper is advanced through a second of virtual time instead of only being
    // idled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("BACKGROUND", seen.lastOrNull())
  }

  private fun orientation(qualifiers: String): Int {
    // The qualifiers change the device configuration before the activity is built. MainActivity
    // therefore reads that screen size and orientation during setup, and this returns whatever
    // orientation it requested.
    RuntimeEnvironment.setQualifiers(qualifiers)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().requestedOrientation
  }

  @Test fun mainActivityShowsLayla() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("Layla", activity.reactActivityDelegate.mainComponentName)
  }

  /**
   * A large screen is expected to leave rotation to the sensor, whatever its current orientation.
   */
  @Test fun tabletFollowsSensor() = assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, orientation("large-land"))

  /**
   * A normal-size screen in landscape is expected to be locked to portrait.
   */
  @Test fun phoneInLandscapeIsForcedToPortrait() =
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation("normal-land"))

  /**
   * A normal-size screen already in portrait is expected to request nothing.
   */
  @Test fun phoneInPortraitKeepsItsOrientation() =
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation("normal-port"))
}
