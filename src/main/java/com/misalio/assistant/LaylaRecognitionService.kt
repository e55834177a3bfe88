package com.misalio.assistant

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

class LaylaRecognitionService : RecognitionService() {
  override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
    // Recognition is not implemented; a client error is reported right away.
    try {
      listener.error(SpeechRecognizer.ERROR_CLIENT)
    } catch (e: Exception) {
        e.printStackTrace()
    }
  }

  /**
   * Both are no-ops because listening never starts.
   */
  override fun onCancel(listener: Callback) {}
  override fun onStopListening(listener: Callback) {}
}
