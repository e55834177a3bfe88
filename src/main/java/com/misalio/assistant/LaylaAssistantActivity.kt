/*
 * Shows the React component "AssistantModule" in its own activity. The assistant session starts it
 * with a bundle under "initialProps", and that bundle reaches JavaScript as the launch options.
 */
package com.misalio.assistant

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class LaylaAssistantActivity : ReactActivity() {
  private val TAG = "LaylaAssistantActivity"

  override fun getMainComponentName(): String {
    return "AssistantModule"
  }

  /**
   * Unlike MainActivity, this delegate is not wrapped in ReactActivityDelegateWrapper. The
   * intent's "initialProps" bundle becomes the component's launch options.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return object : DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled,
      DefaultNewArchitectureEntryPoint.concurrentReactEnabled
    ) {
      override fun getLaunchOptions(): Bundle? = intent.getBundleExtra("initialProps")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A transparent window background lets whatever is behind the activity show through wherever
    // the React view draws nothing.
    window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
  }
}
