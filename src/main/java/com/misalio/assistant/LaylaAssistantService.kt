/*
 * Entry point of the voice interaction service; onReady only defers to its base class.
 */
package com.misalio.assistant

import android.service.voice.VoiceInteractionService

class LaylaAssistantService : VoiceInteractionService() {
  override fun onReady() {
    super.onReady()
  }
}
