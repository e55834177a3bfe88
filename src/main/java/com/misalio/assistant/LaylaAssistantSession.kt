/*
 * Handles one assistant session by opening LaylaAssistantActivity with a starting message and then
 * closing itself, without showing a view of its own. Both onShow and onHandleAssist go through
 * launchAssistant, and the uiLaunched flag lets only the first of them start the activity, so its
 * message is the one shown.
 */
package com.misalio.assistant

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import android.util.Log
import android.view.View

class LaylaAssistantSession(context: Context) : VoiceInteractionSession(context) {
  private val TAG = "LaylaAssistantSession"
  private var uiLaunched = false

  override fun onCreate() {
    super.onCreate()
    Log.d(TAG, "onCreate called...")
  }

  override fun onShow(args: Bundle?, showFlags: Int) {
    super.onShow(args, showFlags)
    Log.d(TAG, "onShow called. Launching assistant...")
    launchAssistant("Hello! How can I help?")
  }

  override fun onHandleAssist(data: Bundle?, structure: AssistStructure?, content: AssistContent?) {
    super.onHandleAssist(data, structure, content)
    Log.d(TAG, "onHandleAssist called. Launching assistant with screen context...")
    // The screen structure is not parsed; only a fixed message is passed on
    launchAssistant("Reading from the screen...")
  }

  /**
   * The flag is never reset, so a session launches at most once; each new session object starts
   * with it false.
   */
  private fun launchAssistant(message: String) {
    if (uiLaunched) {
      Log.d(TAG, "UI already launched, ignoring duplicate call.")
      return
    }
    uiLaunched = true
    val intent = Intent(context, LaylaAssistantActivity::class.java).apply {
      // NEW_TASK is needed to start an activity from a non-activity context, and together with
      // MULTIPLE_TASK it allows a new task each time.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      val bundle = Bundle()
      bundle.putString("initialMessage", message)
      putExtra("initialProps", bundle)
    }
    context.startActivity(intent)
    // finish is posted instead of called directly, so it runs after the current callback returns.
    Handler(Looper.getMainLooper()).post { finish() }
  }

  override fun onCreateContentView(): View? {
    return null
  }
}
