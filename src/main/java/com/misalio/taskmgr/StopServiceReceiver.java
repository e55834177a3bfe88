/*
 * Stops TaskMgrService when a broadcast with the package's STOP_SERVICE action arrives, and logs
 * every broadcast it receives.
 */
package com.misalio.taskmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StopServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("StopServiceReceiver", "Received STOP_SERVICE intent");

        // Check if the intent is for stopping the service
        if ("com.misalio.taskmgr.STOP_SERVICE".equals(intent.getAction())) {
            // Stop your service
            Intent serviceIntent = new Intent(context, TaskMgrService.class);
            // stopService matches the running service by component alone, so this intent needs no
            // extras.
            context.stopService(serviceIntent);
        }
    }
}
