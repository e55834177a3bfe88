/*
 * Runs pending tasks inside a foreground service that shows a high-priority progress notification
 * and a one-pixel, nearly transparent overlay widget. A start intent with a kill extra stops the
 * service and interrupts its worker. A null intent just stops the service. Any other start shows
 * the notification and widget and, if no worker thread is referenced, starts one. The worker holds
 * a partial wake lock, runs the selected pending tasks one at a time through TaskMgr, and updates
 * the notification. The widget can be dragged, and a quick tap opens MainActivity. When the worker
 * ends, it stops the service itself.
 */
package com.misalio.taskmgr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.misalio.MainActivity;
import com.misalio.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Foreground service with a floating, draggable widget that runs the pending tasks on a worker thread
 */
public class TaskMgrService extends Service {
    /**
     * The same id names the channel created in onCreate and the channel the notification builder
     * posts to.
     */
    public static final String TASKMGR_SERVICE_CHANNEL = "com.misalio.channels.taskmgr";
    public static final String TASKMGR_SERVICE_INTENT_FILTER = "com.misalio.TaskMgrServiceIntentFilter";
    /**
     * Every startForeground call reuses this id, so each progress update replaces the same
     * notification.
     */
    public static final int TASKMGR_NOTIFICATION_ID = 2;
    /**
     * One builder lives as long as the service. The worker changes its progress and text before
     * each startForeground, so later starts show the last values set.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, TASKMGR_SERVICE_CHANNEL)
            .setContentTitle("Layla is processing long-running tasks...")
            .setContentText("To stop this, click the kill-switch in the Background Inference app")
            .setSmallIcon(R.mipmap.gear)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setProgress(100, 0, false)
            .setOnlyAlertOnce(true);

    private boolean isBackground = false;
    private View floatingWidget;
    private WindowManager windowManager;
    /**
     * Shared with the touch listener, which changes x and y in place while dragging.
     */
    private WindowManager.LayoutParams params;

    // This is the thread that will execute background inference tasks.
    // It is null while no tasks are running.
    private Thread runningThread = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on each creation; registering a channel id that already exists does not create a
        // duplicate.
        NotificationChannel serviceChannel = new NotificationChannel(
                TASKMGR_SERVICE_CHANNEL,
                "Layla Long-running Tasks",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove your floating widget
        if (this.floatingWidget != null) {
            // The overlay view is attached to the window manager, so it has to be removed
            // explicitly when the service goes away.
            windowManager.removeView(this.floatingWidget);
        }

        // Clean up the thread.
        if (runningThread != null) {
            // The interrupt only asks the worker to stop. It checks the flag after each task, so
            // the current task finishes first.
            runningThread.interrupt();
            runningThread = null;
        }

        // Log the destruction for debugging
        Log.i("TaskMgrService", "Service is being destroyed, resources are being cleaned up.");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null; // Binding is not supported
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, stops the service before anything is shown or
        // started.
        if (intent != null) {
            // If receiving a "kill" command, kill the service
            int kill = intent.getIntExtra("kill", 0);
            // Any positive value kills; a missing extra reads as 0 and means a normal start.
            if (kill > 0) {
                stopForeground(true);
                stopSelf();

                // Kill the thread
                if (runningThread != null && runningThread.isAlive()) {
                    try {
                        runningThread.interrupt();
                        // Clearing the reference here leaves onDestroy nothing to interrupt a
                        // second time.
                        runningThread = null;
                    } catch (Exception e) {}
                }

                return START_NOT_STICKY;
            }
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        );

        notificationBuilder.setContentIntent(pendingIntent);
        // Promotes the service to the foreground on every non-kill start, before the overlay and
        // worker are set up.
        startForeground(TASKMGR_NOTIFICATION_ID, notificationBuilder.build());

        // Remove the widget from last time
        if (floatingWidget != null) {
            // On a repeated start, the old view is removed before a new one is inflated, so at
            // most one overlay stays attached.
            windowManager.removeView(floatingWidget);
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingWidget = LayoutInflater.from(this).inflate(R.layout.floating_widget_layout, null);

        // Make the floating widget nearly invisible
        floatingWidget.setAlpha(0.01f);

        // A 1x1 window, with the view's alpha at 0.01, keeps an overlay attached while it stays
        // practically invisible. FLAG_NOT_FOCUSABLE leaves key input to the windows behind it.
        params = new WindowManager.LayoutParams(
                1, // 1px width
                1, // 1px height
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, starting at
        // 50,100.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 50;
        params.y = 100;

        windowManager.addView(floatingWidget, params);

        floatingWidget.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long touchStartTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Saves the window position and the raw screen touch point; later moves
                        // are applied as offsets from these.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Record the touch start time
                        touchStartTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A tap means under 150 ms and under 10 px of travel on each axis. Lifting
                        // after 120 ms with 4 px of travel opens MainActivity, while 200 ms or 12
                        // px only counts as a drag.
                        long clickDuration = System.currentTimeMillis() - touchStartTime;

                        // Check for short click duration (less than 150ms) and minimal movement
                        if (clickDuration < 150 && Math.abs(event.getRawX() - initialTouchX) < 10 && Math.abs(event.getRawY() - initialTouchY) < 10) {
                            // Click detected, launch React Native app
                            Intent launchIntent = new Intent(TaskMgrService.this, MainActivity.class);
                            // A service context needs NEW_TASK to start an activity; CLEAR_TOP
                            // reuses a running MainActivity and clears the activities above it.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(launchIntent);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates are screen-based, so the new position is the saved one
                        // plus the finger's travel. Starting at x 50 and dragging 30 px right
                        // gives x 80.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingWidget, params);
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });

        // While a worker is referenced, a repeated start only refreshes the notification and
        // widget and does not start a second worker.
        if (runningThread == null) {
            runningThread = new Thread(() -> {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The partial wake lock keeps the CPU running with the screen off through the
                // whole queue. It has no timeout and is held until the release below.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "layla::wakelogtag");

                wl.acquire();

                // Taken from the intent of the start that created this thread; path and ids from
                // later starts are not seen by this worker.
                String mgrPath = intent.getStringExtra("mgrPath");
                String csvTaskIds = intent.getStringExtra("csvTaskIds");
                try {
                    List<TaskMgr.Task> taskList = TaskMgr.getPendingTasksImpl(mgrPath);
                    List<String> filteredTaskIds = new ArrayList<>();
                    // Without csvTaskIds the filter stays empty, and an empty filter selects every
                    // pending task.
                    if (csvTaskIds != null) {
                        filteredTaskIds = Arrays.asList(csvTaskIds.split(","));
                    }

                    // The total counts the pending tasks that run. With 5 pending and 2 ids
                    // selected, the text shows 1/2 and then 2/2.
                    int total = 0;
                    for (TaskMgr.Task task : taskList) {
                        if (filteredTaskIds.isEmpty() || filteredTaskIds.contains(task.id)) total++;
                    }
                    int curTaskIdx = 0;
                    for (TaskMgr.Task task : taskList) {
                        if (!filteredTaskIds.isEmpty() && !filteredTaskIds.contains(task.id)) {
                            continue;
                        }

                        // Progress is set before the increment, so the bar counts finished tasks:
                        // it shows 0 of total during the first task.
                        notificationBuilder.setProgress(total, curTaskIdx, false);

                        // Increment this value at the start of each task execution
                        curTaskIdx += 1;

                        notificationBuilder.setContentText("Processing task " + curTaskIdx + "/" + total);
                        // Calling startForeground again with the same id updates the visible
                        // notification in place.
                        startForeground(TASKMGR_NOTIFICATION_ID, notificationBuilder.build());

                        // Execute the task
                        TaskMgr.executeTaskIdImpl(getApplicationContext(), mgrPath, task.id);

                        // Checked after each task, so a kill or destroy stops the queue between
                        // tasks. A task that was removed in the meantime is skipped inside
                        // executeTaskIdImpl.
                        if (Thread.interrupted()) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A listing or reading failure ends the run here; errors from a task's own
                    // execution are caught in TaskMgr and saved in the task's file.
                    Log.e("TaskMgrService", "Failed to run the pending tasks", e);
                }

                // Reached when the loop ends or breaks, and after an IO error.
                wl.release();

                // The worker stops the service itself once the queue is done, and the system then
                // calls onDestroy, which removes the widget.
                stopForeground(true);
                stopSelf();
            });
            // The priority is only a scheduling hint; it does not reserve a CPU for the worker.
            runningThread.setPriority(Thread.MAX_PRIORITY);
            runningThread.start();
        }

        // After a system restart the intent is null, and the early return above stops the service.
        return START_STICKY;
    }
}
