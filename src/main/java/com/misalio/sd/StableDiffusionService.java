/*
 * onCreate registers the notification channel. Each onStartCommand either handles a kill request,
 * or builds the notification, goes foreground and swaps in a fresh overlay. It then starts the
 * worker thread if none is alive. The worker runs SDJni.sd with this service as its callback, so
 * onProgress runs on the worker and updates the shared notificationBuilder. When the worker ends,
 * it stops the service, and onDestroy then removes the overlay. The main thread and the worker
 * share thread, floatingWidget, windowManager and notificationBuilder.
 */
package com.misalio.sd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.misalio.MainActivity;
import com.misalio.R;
import com.misalio.jni.SDJni;

import java.io.File;
import java.util.Random;

/**
 * Foreground service that generates one image with SDJni.sd on a worker thread, keeps a 1x1
 * overlay window on screen meanwhile, and reports progress, the finished file or the error over
 * local broadcasts that the StableDiffusion module relays to JS. It stops itself when done.
 */
public class StableDiffusionService extends Service implements SDJni.SDGenImgCallback {
    /**
     * Action of every broadcast sendEvent sends. Only receivers registered through
     * LocalBroadcastManager for this action in the same process get them.
     */
    public static final String SD_SERVICE_ACTION = "com.misalio.StableDiffusionAction";
    /**
     * Id of the channel created in onCreate, which every notification of this service uses.
     */
    public static final String SD_SERVICE_CHANNEL = "com.misalio.channels.sd";
    /**
     * Ids 1 and 2 belong to the inference and task manager services.
     */
    public static final int SD_NOTIFICATION_ID = 3;
    /**
     * Rebuilt on each start that is not a kill. onProgress reuses it, so progress updates keep the
     * title and the tap intent.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The overlay view; it must be removed through the same windowManager that added it.
     */
    private View floatingWidget;
    private WindowManager windowManager;
    /**
     * The generation worker. When it is null or no longer alive, a start may launch a new one.
     */
    private Thread thread = null;

    private void sendEvent(String eventName, String msg) {
        Intent intent = new Intent(SD_SERVICE_ACTION);
        intent.putExtra("eventName", eventName);
        intent.putExtra("msg", msg);
        // Delivered in-process to LocalBroadcastManager receivers, under the extras "eventName"
        // and "msg".
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called by SDJni.sd on the worker thread after each step. The msg carries the same fields as
     * the module's own SD_PROGRESS map, as JSON text.
     */
    @Override
    public void onProgress(int step, int totalSteps, float stepsMs) {
        // For step 5 of 20 this shows a bar a quarter full and the text "Step 5/20".
        notificationBuilder.setProgress(totalSteps, step, false)
                .setContentText("Step " + step + "/" + totalSteps);
        // Calling startForeground again with the same id replaces the notification on screen.
        startForeground(SD_NOTIFICATION_ID, notificationBuilder.build());
        // For step 5 of 20 at 812.5 ms this sends {"step":5,"totalSteps":20,"stepsMs":812.5}.
        sendEvent("SD_PROGRESS", "{\"step\":" + step + ",\"totalSteps\":" + totalSteps + ",\"stepsMs\":" + stepsMs + "}");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
                SD_SERVICE_CHANNEL,
                "Image Generation",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same values has no effect, so each
        // onCreate may call it.
        manager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it only takes started intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay that onStartCommand added.
        if (floatingWidget != null) {
            windowManager.removeView(floatingWidget);
        }
        if (thread != null) {
            // Only sets the flag: a native call in progress runs to its end.
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts this START_STICKY service after killing
        // it. With no settings to use, the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any positive "kill" extra stops the service, removes the notification and interrupts the
        // worker. START_NOT_STICKY keeps the system from restarting the service for this request.
        int kill = intent.getIntExtra("kill", 0);
        if (kill > 0) {
            stopForeground(true);
            stopSelf();
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                    thread = null;
                } catch (Exception e) {}
            }
            return START_NOT_STICKY;
        }

        // setOnlyAlertOnce keeps the repeated updates from onProgress from alerting again;
        // setOngoing keeps the user from swiping the notification away.
        notificationBuilder = new NotificationCompat.Builder(this, SD_SERVICE_CHANNEL)
                .setContentTitle("Generating an image...")
                .setContentText("Tap to return to chat")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. Recent Android releases require a
        // mutability flag on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        startForeground(SD_NOTIFICATION_ID, notificationBuilder.build());

        // A repeated start removes the old overlay first, so only one stays on screen.
        if (floatingWidget != null) {
            windowManager.removeView(floatingWidget);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingWidget = LayoutInflater.from(this).inflate(R.layout.floating_widget_layout, null);
        // At alpha 0.01 and 1x1 pixels, the window is all but invisible. Adding a
        // TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps permission, which
        // AppStart's "grant overlay" line turns on. FLAG_NOT_FOCUSABLE leaves key input to the
        // windows below.
        floatingWidget.setAlpha(0.01f);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 50;
        params.y = 100;
        windowManager.addView(floatingWidget, params);

        // One generation at a time: a start while one runs refreshes the notification and overlay
        // but ignores the new settings.
        if (thread == null || !thread.isAlive()) {
            // Defaults used when the caller omits an extra: model type 0, 20 steps, cfg 7.5, seed
            // 0 (random) and width 512.
            int sdModelType = intent.getIntExtra("sdModelType", 0);
            String modelPath = intent.getStringExtra("modelPath");
            int steps = intent.getIntExtra("steps", 20);
            String positivePrompt = intent.getStringExtra("positivePrompt");
            String negativePrompt = intent.getStringExtra("negativePrompt");
            float cfg = intent.getFloatExtra("cfg", 7.5f);
            int seed = intent.getIntExtra("seed", 0);
            int width = intent.getIntExtra("width", 512);

            thread = new Thread(() -> {
                // A partial wake lock keeps the CPU running with the screen off. It is held with
                // no timeout, and the finally block releases it on success and on error.
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "layla::wakelogtag");
                wakelock.acquire();
                try {
                    // Same seed rule and file name as StableDiffusion.generateImage, in the app's
                    // files folder.
                    int _seed = seed <= 0 ? new Random().nextInt(Integer.MAX_VALUE) + 1 : seed;
                    // By this point _seed is at least 1, because a seed of 0 or less becomes
                    // nextInt(MAX_VALUE) + 1. Seed 42, 20 steps and cfg 7.5 give
                    // "seed42_steps20_cfg7.5_t<n>.png". The (int) cast keeps the low 32 bits of
                    // the millisecond clock, so n can be negative.
                    String filename = "seed" + _seed + "_steps" + steps + "_cfg" + cfg + "_t"
                            + (int) System.currentTimeMillis() + ".png";
                    File f = new File(getFilesDir(), filename);
                    // Type 3 is refused before the native call and reaches JS as SD_ERROR through
                    // the catch.
                    if (sdModelType == 3) {
                        throw new Exception("mediapipe models are not supported yet");
                    }
                    // Blocks until the image is written and calls onProgress on this thread. In
                    // the lambda, "this" is the service. A model path "/m/x" is passed as "/m/x/".
                    SDJni.sd(sdModelType, modelPath + "/", positivePrompt, negativePrompt, steps, width,
                            cfg, _seed, f.getAbsolutePath(), this);
                    sendEvent("SD_DONE", f.getAbsolutePath());
                } catch (Exception e) {
                    // The type-3 case reaches JS as "Failed to generate image: mediapipe models
                    // are not supported yet".
                    sendEvent("SD_ERROR", "Failed to generate image: " + e.getMessage());
                } finally {
                    // Runs after success and after error. stopSelf() without a start id stops the
                    // service even if later starts came in, and it leads to onDestroy.
                    wakelock.release();
                    stopForeground(true);
                    stopSelf();
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
        // START_STICKY asks the system to restart the service if it is killed. That restart comes
        // with the null intent handled above.
        return START_STICKY;
    }
}
