/*
 * Runs the headless JS task "TextProcessingService" with the intent's extras turned into a JS map
 * as its data; with no intent or no extras, null is returned and no task starts.
 */
package com.misalio

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class HeadlessJsService : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        val extras = intent?.extras
        if (extras != null) {
            val taskData = Arguments.fromBundle(extras)
            // The timeout is 10000 ms, and false keeps the task from running while the app is in
            // the foreground.
            return HeadlessJsTaskConfig("TextProcessingService", taskData, 10000, false)
        }
        return null
    }
}
