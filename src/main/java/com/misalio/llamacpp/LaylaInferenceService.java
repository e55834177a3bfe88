/*
 * Hosts a native chat REPL inside a foreground service. onStartCommand posts a notification and
 * adds a tiny draggable overlay that reopens MainActivity on a tap. If no worker is alive, it
 * reads settings from the intent extras and runs llama_repl_start on a max-priority thread that
 * holds a partial wake lock. Native events come back through sendEvent and are rebroadcast locally
 * under LLAMACPPSERVICE_ACTION. A local receiver on LLAMACPPSERVICE_LIFECYCLE tracks whether the
 * app is in the foreground. When the native call returns or throws, the worker releases the lock
 * and stops the service.
 */
package com.misalio.llamacpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.misalio.MainActivity;
import com.misalio.R;
import com.misalio.jni.LlamaCppJni;

/**
 * Implements LlamaCppCallback so the native loop can call sendEvent on this instance.
 */
public class LaylaInferenceService extends Service implements LlamaCppJni.LlamaCppCallback {
    private WindowManager windowManager;
    private View floatingWidget;
    /**
     * Shared with the touch listener, which edits x and y in place and pushes them with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    /**
     * Holds the single worker that runs the native REPL. onStartCommand builds a new one only when
     * this is null or dead, so a repeated start command reuses a live loop and its new extras are
     * ignored.
     */
    private Thread thread = null;
    /**
     * Set when a BACKGROUND broadcast arrives and cleared when a FOREGROUND one arrives.
     */
    private boolean isBackground = false;
    /**
     * Action of the in-process broadcast that carries each native event out of the service in its
     * eventName and msg extras.
     */
    public static final String LLAMACPPSERVICE_ACTION = "com.misalio.LlamaCppServiceAction";
    /**
     * Action the app uses to report FOREGROUND or BACKGROUND to this service through
     * mMessageReceiver.
     */
    public static final String LLAMACPPSERVICE_LIFECYCLE = "com.misalio.LlamaCppServiceLifecycle";
    /**
     * Notification channel id, created in onCreate before startForeground posts to it.
     */
    public static final String LLAMACPP_INFERENCE_SERVICE_CHANNEL = "com.misalio.channels.inference";
    /**
     * A broadcast without an eventName extra would throw on equals. Names other than the two below
     * are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getStringExtra("eventName");
            String msg = intent.getStringExtra("msg");

            if (eventName.equals("FOREGROUND")) {
                isBackground = false;
                updateMessageBadge(0);
            } else if (eventName.equals("BACKGROUND")) {
                isBackground = true;
            }
        }
    };

    /**
     * The event is rebroadcast in-process with the same eventName and msg extras, so the app's
     * receivers see what native code sent; REPL_READY also sets the badge to 1.
     */
    @Override
    public void sendEvent(String eventName, String msg) {
        // Forward the event to local broadcast receivers
        Intent intent = new Intent(LLAMACPPSERVICE_ACTION);
        intent.putExtra("eventName", eventName);
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(LaylaInferenceService.this).sendBroadcast(intent);
        if (eventName.equals("REPL_READY")) {
            updateMessageBadge(1);
        }
    }

    private void updateMessageBadge(int badge) {
        // Ensure it runs on main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel with an id that already exists does not add a second one.
        NotificationChannel channel = new NotificationChannel(
            LLAMACPP_INFERENCE_SERVICE_CHANNEL,
            "Layla Inference Tasks",
            NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        // Registered here and unregistered in onDestroy, so lifecycle broadcasts reach the service
        // only while it exists.
        IntentFilter intentFilter = new IntentFilter(LLAMACPPSERVICE_LIFECYCLE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The overlay exists only after onStartCommand has run, so it may still be null here.
        if (floatingWidget != null) {
            windowManager.removeView(floatingWidget);
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent. With no settings to start from,
        // nothing is brought up and the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any positive kill extra tears the service down instead of starting anything; no
        // notification or overlay is set up on this path.
        int kill = intent.getIntExtra("kill", 0);
        if (kill > 0) {
            stopForeground(true);
            stopSelf();
            if(thread != null) {
                if(thread.isAlive()) {
                    try {
                        thread.interrupt();  // Try interrupting the thread
                        // Dropping the reference means the next start command sees null and builds
                        // a fresh worker.
                        thread = null;
                    } catch (Exception e) {}
                }
            }
            return START_NOT_STICKY;
        }

        // The notification is posted on every non-kill start, before the worker check, so the
        // service goes foreground even when a live worker is reused. Tapping it opens
        // MainActivity.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, LLAMACPP_INFERENCE_SERVICE_CHANNEL)
            .setContentTitle("Layla is thinking...")
            .setContentText("Tap to return to chat")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MAX);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // Id 1 identifies this notification, so a later start replaces it rather than adding
        // another.
        startForeground(1, notification);

        // Removes the overlay from an earlier start, so repeated start commands leave only one
        // view attached.
        if (floatingWidget != null) {
            windowManager.removeView(floatingWidget);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingWidget = LayoutInflater.from(this).inflate(R.layout.floating_widget_layout, null);
        // Alpha 0.01 and the 1x1 size below make the overlay all but invisible while it stays
        // attached.
        floatingWidget.setAlpha(0.01f);
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // keeps key input going to whatever window lies beneath.
        params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Offsets count from the top-left corner, starting 50 px right and 100 px down.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 50;
        params.y = 100;
        windowManager.addView(floatingWidget, params);
        // A drag moves the overlay; a short, nearly still tap opens MainActivity.
        floatingWidget.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long touchStartTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the starting window and pointer positions, so each MOVE applies
                        // the total offset from the touch-down rather than summing small steps.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Example: touch-down at raw x 300 with params.x 50, then a move to raw x
                        // 340, gives params.x 90.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingWidget, params);
                        return true;

                    case MotionEvent.ACTION_UP:
                        long touchDuration = System.currentTimeMillis() - touchStartTime;
                        // A tap counts only under 150 ms and under 10 px on each axis. For
                        // example, 120 ms with 4 px drift opens the app, while 200 ms, or 12 px of
                        // drift, does not.
                        if (touchDuration < 150 && Math.abs(event.getRawX() - initialTouchX) < 10 &&
                                Math.abs(event.getRawY() - initialTouchY) < 10) {
                            Intent intent = new Intent(LaylaInferenceService.this, MainActivity.class);
                            // NEW_TASK is needed because a service is not an activity context.
                            // CLEAR_TOP reuses an existing MainActivity in the task instead of
                            // stacking another on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        return true;

                    // Other actions are not consumed.
                    default:
                        return false;
                }
            }
        });
        // Only a missing or finished worker is replaced; while one is running, the extras below
        // are not read.
        if(thread == null || !thread.isAlive()) {
            String log_path = intent.getStringExtra("logPath");
            String model_name = intent.getStringExtra("modelPath");
            String tokenizer_name = intent.getStringExtra("tokenizerPath");
            String lora_name = intent.getStringExtra("loraName");
            String mmproj_path = intent.getStringExtra("mmprojPath");
            String sysprompt = intent.getStringExtra("prompt");
            String input_prefix = intent.getStringExtra("basePrompt");
            String anti_prompt = intent.getStringExtra("antiPrompt");
            String input_prompt_prefix = intent.getStringExtra("inputPrefix");
            String input_prompt_suffix = intent.getStringExtra("inputSuffix");
            String session_file = intent.getStringExtra("sessionFile");
            String prompt_cache_file = intent.getStringExtra("promptCacheFile");
            String device = intent.getStringExtra("devices");
            // Each default applies when the extra is absent; for example, without n_ctx the
            // context size is 2048 and without top_k it is 40.
            float temp = intent.getFloatExtra("temp", 1.0f);
            float dynatemp = intent.getFloatExtra("dyntmp_range", 0.0f);
            float topp = intent.getFloatExtra("top_p", 1.0f);
            int topk = intent.getIntExtra("top_k", 40);
            float minp = intent.getFloatExtra("min_p", 0.0f);
            int n_ctx = intent.getIntExtra("n_ctx", 2048);
            int n_threads = intent.getIntExtra("n_threads", 0);
            int n_batch = intent.getIntExtra("n_batch", 0);
            boolean use_flash_attn = intent.getBooleanExtra("use_flash_attn", false);
            boolean use_executorch = intent.getBooleanExtra("use_executorch", false);
            boolean no_mmap = intent.getBooleanExtra("no_mmap", false);
            String kv_cache_type_str = intent.getStringExtra("kv_cache_type_str");
            float repetition_penalty = intent.getFloatExtra("repetition_penalty", 1.03f);
            float dry_multiplier = intent.getFloatExtra("dry_multiplier", 0.8f);
            float dry_base = intent.getFloatExtra("dry_base", 1.75f);
            float dry_allowed_length = intent.getIntExtra("dry_allowed_length", 2);
            int repetition_penalty_range = intent.getIntExtra("repetition_penalty_range", 512);
            int dry_penalty_range = intent.getIntExtra("dry_penalty_range", 1024);
            float xtc_probability = intent.getFloatExtra("xtc_probability", 0.0f);
            float xtc_threshold = intent.getFloatExtra("xtc_threshold", 0.0f);
            int mirostat = intent.getIntExtra("mirostat", 0);
            float mirostat_tau = intent.getFloatExtra("mirostat_tau", 5.0f);
            float mirostat_eta = intent.getFloatExtra("mirostat_eta", 0.1f);
            int grp_attn_n = intent.getIntExtra("grp_attn_n", 1);
            int grp_attn_w = intent.getIntExtra("grp_attn_w", 1024);
            int n_gpu_layers = intent.getIntExtra("ngl", 0);
            int min_response_length = intent.getIntExtra("max_response_length", -1);

            // The partial wake lock keeps the CPU running with the screen off for as long as the
            // native call runs.
            thread = new Thread(() -> {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "layla::wakelogtag");
                wakelock.acquire();
                try {
                    // Arguments must follow the native parameter order exactly. Passing this
                    // service as the callback routes native events to sendEvent.
                    LlamaCppJni.llama_repl_start(
                            log_path,
                            model_name,
                            lora_name,
                            mmproj_path,
                            sysprompt,
                            input_prefix,
                            anti_prompt,
                            input_prompt_prefix,
                            input_prompt_suffix,
                            session_file,
                            prompt_cache_file,
                            device,
                            temp,
                            dynatemp,
                            topp,
                            topk,
                            minp,
                            n_ctx,
                            n_threads,
                            n_batch,
                            use_flash_attn,
                            no_mmap,
                            kv_cache_type_str,
                            repetition_penalty,
                            dry_multiplier,
                            dry_base,
                            dry_allowed_length,
                            repetition_penalty_range,
                            dry_penalty_range,
                            xtc_probability,
                            xtc_threshold,
                            mirostat,
                            mirostat_tau,
                            mirostat_eta,
                            grp_attn_n,
                            grp_attn_w,
                            n_gpu_layers,
                            min_response_length,
                            LaylaInferenceService.this
                    );
                } finally {
                    // Runs whether the native call returns or throws: the lock is released and the
                    // service stops, so the end of the REPL ends the service.
                    wakelock.release();
                    stopForeground(true);
                    stopSelf();
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // arrives with a null intent, which is handled at the top of this method.
        return START_STICKY;
    }
}
