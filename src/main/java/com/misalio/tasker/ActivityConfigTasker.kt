package com.misalio.tasker

import android.app.Activity
import android.app.AlertDialog

/**
 * Shows a dialog whose single OK button only dismisses it.
 */
fun Activity.alert(title: String, message: String) {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setTitle(title)
    alertDialog.setMessage(message)
    alertDialog.setButton(
        AlertDialog.BUTTON_NEUTRAL, "OK"
    ) { dialog, _ -> dialog.dismiss() }
    alertDialog.show()
}
