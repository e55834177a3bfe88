/*
 * Runs the task manager's queue as a WorkManager job. The queue location comes from the input data
 * key "mgrPath". Before the queue runs, the worker asks to be promoted to a foreground service
 * with an ongoing notification that offers a Cancel action. The queue is then executed
 * synchronously on the worker thread, and success is reported once it returns.
 */
package com.misalio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ServiceInfo;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.misalio.taskmgr.TaskMgr;

import java.io.IOException;

public class LaylaWorker extends Worker {

    static {
        // The native library is loaded once, when the class is initialised, so it is ready before
        // the constructor or doWork run.
        System.loadLibrary("llama-jni");
    }

    private final int TASK_MGR_NOTIFICATION_ID = 335;

    private NotificationManager notificationManager;

    public LaylaWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        // If the key is absent this is null, and it is passed on unchanged.
        String mgrPath = inputData.getString("mgrPath");
        // The returned future is not awaited, so the queue starts without waiting for the
        // foreground promotion to finish.
        setForegroundAsync(createForegroundInfo("Background tasks are running..."));
        try {
            TaskMgr.executeTaskQueueImpl(getApplicationContext(), mgrPath, false);
        } catch (IOException e) {
            // A queue I/O error surfaces as an unchecked exception rather than as a Result value.
            throw new RuntimeException(e);
        }
        return Result.success();
    }

    private void download(String url, String filePath) {
    }

    @NonNull
    private ForegroundInfo createForegroundInfo(@NonNull String progress) {
        Context context = getApplicationContext();
        // Tapping Cancel cancels the work item with this worker's own id.
        PendingIntent intent = WorkManager.getInstance(context).createCancelPendingIntent(getId());
        Notification notification = new NotificationCompat.Builder(context, "layla-taskmgr")
                .setContentTitle("Layla Task Manager")
                .setTicker("Layla Task Manager")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, "Cancel", intent)
                .build();

        // Because id 335 is fixed, each run reuses and replaces the same notification.
        return new ForegroundInfo(TASK_MGR_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
