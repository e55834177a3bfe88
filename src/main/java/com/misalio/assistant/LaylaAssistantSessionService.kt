/*
 * Creates a new LaylaAssistantSession for every session request and ignores the arguments passed
 * in, so per-session state such as uiLaunched always starts fresh.
 */
package com.misalio.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import android.util.Log

class LaylaAssistantSessionService : VoiceInteractionSessionService() {
  private val TAG = "LaylaAssistantSessionService"

  override fun onNewSession(args: Bundle?): VoiceInteractionSession {
    Log.d(TAG, "onNewSession called...")
    return LaylaAssistantSession(this)
  }
}
