/*
 * Waits five seconds, sends a fixed string through the shared result channel, then closes itself;
 * destroying it cancels that pending work.
 */
package com.misalio.tasker.infer

import android.app.Activity
import android.os.Bundle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActivityBackgroundWork : Activity(), CoroutineScope by MainScope() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        launch {
            delay(5000)
            // The channel has no buffer, so this suspends until a receiver takes the string.
            channelResult.send("this is a test result from background work")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        coroutineContext.cancel()
    }
}
