package com.misalio

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "Layla"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * wrapped by [ReactActivityDelegateWrapper], with Fabric taken from [DefaultNewArchitectureEntryPoint].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(this, false, DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled))

  override fun onCreate(savedInstanceState: Bundle?) {
    // Orientation is requested before super.onCreate. Tablets follow the sensor, while phones are
    // forced to portrait only when not already in it.
    if (isTablet(this.resources)) {
      requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
    } else if (this.resources.configuration.orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT) {
      requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // Passing null drops any saved state, so the activity is always rebuilt fresh rather than
    // restored from an earlier instance.
    super.onCreate(null)
  }

  /**
   * Only the large and xlarge screen-size classes count as tablets.
   */
  fun isTablet(resources: Resources): Boolean {
    val layout = resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
    return layout == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE ||
      layout == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
  }

  override fun onResume() {
    super.onResume()
  }
}
