/*
 * Hosts the model renderer in a translucent OpenGL ES 2.0 surface and feeds it a gaze point, from
 * touches or, when a gyroscope exists, from device rotation. Size, touch and sensor callbacks
 * queue runnables that call the JniBridgeJava touch methods on the GL thread, while startRendering
 * and pauseRendering call the native lifecycle methods from the caller's thread. Gyroscope mode
 * imitates one long drag: touch-began at the view centre once the size is known, touch-moved for
 * each rotation reading, touch-ended on pause or cleanup. The owner calls startRendering after
 * construction and cleanup once at the end.
 */
package com.misalio.cubism;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

public class CubismGLSurfaceView extends GLSurfaceView implements SensorEventListener {
    private static final String TAG = "CubismGLSurfaceView";

    private GLRenderer glRenderer;
    /**
     * isInitialized stays false if initialize throws, which turns startRendering, pauseRendering
     * and touch handling into no-ops; isDestroyed is set by cleanup and never cleared.
     */
    private boolean isInitialized = false;
    private boolean isDestroyed = false;

    /**
     * Gaze is in view pixels and is read by queued runnables when they run, so each sends the
     * newest value rather than the one current when it was queued.
     */
    private float currentGazeX = 0f;
    private float currentGazeY = 0f;

    private SensorManager sensorManager;
    private Sensor gyroscopeSensor;

    /**
     * Gyroscope readings are angular rates in radians per second, so 0.5 rad/s maps to a 100 pixel
     * offset from the centre.
     */
    private static final float GYRO_TO_PIXEL_SCALE_X = 200.0f;
    private static final float GYRO_TO_PIXEL_SCALE_Y = 200.0f;
    private boolean useGyroscopeControl = true;
    private boolean isGyroTrackingActive = false;

    public CubismGLSurfaceView(Context context, String backgroundImagePath) {
        super(context);
        initialize(context, backgroundImagePath);
    }

    private void initialize(Context context, String backgroundImagePath) {
        Log.d(TAG, "Initializing CubismGLSurfaceView");
        try {
            JniBridgeJava.SetContext(context);
            // GLSurfaceView throws if the client version or config chooser is set after
            // setRenderer, so they come first; the chooser asks for 8-bit RGBA, with alpha so the
            // translucent holder format can show what lies behind, a 16-bit depth buffer and no
            // stencil.
            setEGLContextClientVersion(2);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);

            setBackground(null);

            glRenderer = new GLRenderer(context, backgroundImagePath);
            setRenderer(glRenderer);
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (gyroscopeSensor == null) {
                    Log.w(TAG, "Gyroscope sensor not available on this device. Disabling gyroscope control.");
                    useGyroscopeControl = false;
                }
            } else {
                Log.e(TAG, "SensorManager not available. Disabling gyroscope control.");
                useGyroscopeControl = false;
            }

            isInitialized = true;
            Log.d(TAG, "CubismGLSurfaceView initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing CubismGLSurfaceView", e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            currentGazeX = w / 2.0f;
            currentGazeY = h / 2.0f;
            Log.d(TAG, String.format("View size changed to %dx%d. Initial gaze set to %.2f, %.2f", w, h, currentGazeX,
                    currentGazeY));

            // This touch-began at the centre opens the drag that later gyroscope moves continue;
            // it is sent on every non-zero resize, in touch mode as well.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed && isInitialized) {
                        try {
                            JniBridgeJava.nativeOnTouchesBegan(currentGazeX, currentGazeY);
                            Log.d(TAG,
                                    String.format("Sent nativeOnTouchesBegan at center (%.2f, %.2f) for gyro start.",
                                            currentGazeX, currentGazeY));
                        } catch (Exception e) {
                            Log.e(TAG, "Error sending nativeOnTouchesBegan for gyro start", e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // In gyroscope mode touches are consumed and discarded so they cannot interfere with the
        // simulated drag.
        if (useGyroscopeControl) {
            return true;
        }

        if (isDestroyed || !isInitialized) {
            return false;
        }

        // Action and coordinates are copied on the UI thread before the event is posted to the GL
        // thread, which may run after the event has been recycled.
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }

                try {
                    // Only down, up and move reach native code; cancel and secondary-pointer
                    // actions are dropped, and only the first pointer's position is used.
                    if (action == MotionEvent.ACTION_DOWN) {
                        JniBridgeJava.nativeOnTouchesBegan(x, y);
                    } else if (action == MotionEvent.ACTION_UP) {
                        JniBridgeJava.nativeOnTouchesEnded(x, y);
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        JniBridgeJava.nativeOnTouchesMoved(x, y);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error handling touch event", e);
                }
            }
        });

        return true;
    }

    public void startRendering() {
        if (isDestroyed || !isInitialized)
            return;

        Log.d(TAG, "Starting rendering");
        try {
            // GLSurfaceView.onResume restarts the rendering thread before the native start; the
            // gyroscope listener then reports at game rate, about every 20 ms.
            onResume();
            JniBridgeJava.nativeOnStart();

            if (useGyroscopeControl && gyroscopeSensor != null) {
                sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
                isGyroTrackingActive = true;
                Log.d(TAG, "Gyroscope listener registered.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting rendering", e);
        }
    }

    public void pauseRendering() {
        if (isDestroyed || !isInitialized)
            return;

        Log.d(TAG, "Pausing rendering");
        try {
            if (useGyroscopeControl && sensorManager != null && isGyroTrackingActive) {
                // The touch-ended is queued before unregistering so the simulated drag closes on
                // the GL thread at the last gaze point.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed && isInitialized) {
                            try {
                                JniBridgeJava.nativeOnTouchesEnded(currentGazeX, currentGazeY);
                                Log.d(TAG,
                                        String.format("Sent nativeOnTouchesEnded at (%.2f, %.2f) for gyro pause.",
                                                currentGazeX, currentGazeY));
                            } catch (Exception e) {
                                Log.e(TAG, "Error sending nativeOnTouchesEnded for gyro pause", e);
                            }
                        }
                    }
                });

                sensorManager.unregisterListener(this);
                isGyroTrackingActive = false;
                Log.d(TAG, "Gyroscope listener unregistered.");
            }

            JniBridgeJava.nativeOnPause();
            onPause();
        } catch (Exception e) {
            Log.e(TAG, "Error pausing rendering", e);
        }
    }

    public void cleanup() {
        if (isDestroyed) {
            return;
        }

        Log.d(TAG, "Starting cleanup");
        // Setting isDestroyed first makes runnables already queued by touches, sensor readings,
        // resizes or pause skip their native calls, and makes a repeat call, such as the one from
        // onDetachedFromWindow, return at once.
        isDestroyed = true;

        if (useGyroscopeControl && sensorManager != null && isGyroTrackingActive) {
            sensorManager.unregisterListener(this);
            isGyroTrackingActive = false;
            Log.d(TAG, "Gyroscope listener unregistered during cleanup.");
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Executing native cleanup on GL thread");

                    // This runnable runs regardless of isDestroyed; it closes the simulated drag
                    // whenever gyroscope mode is on, even if tracking was never registered, then
                    // stops and destroys native state and the renderer on the GL thread.
                    if (useGyroscopeControl) {
                        JniBridgeJava.nativeOnTouchesEnded(currentGazeX, currentGazeY);
                        Log.d(TAG, String.format("Sent nativeOnTouchesEnded at (%.2f, %.2f) for gyro cleanup.",
                                currentGazeX, currentGazeY));
                    }

                    JniBridgeJava.nativeOnStop();
                    JniBridgeJava.nativeOnDestroy();

                    if (glRenderer != null) {
                        glRenderer.destroy();
                    }

                    Log.d(TAG, "Native cleanup completed");
                } catch (Exception e) {
                    Log.e(TAG, "Error during native cleanup", e);
                }
            }
        });

        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        try {
            onPause();
        } catch (Exception e) {
            Log.e(TAG, "Error pausing during cleanup", e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow called");
        cleanup();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!useGyroscopeControl || isDestroyed || !isInitialized || !isGyroTrackingActive) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Rotation about the device y axis moves gaze horizontally with the sign flipped, and
            // rotation about the x axis moves it vertically.
            float mappedPixelOffsetX = -event.values[1] * GYRO_TO_PIXEL_SCALE_X;
            float mappedPixelOffsetY = event.values[0] * GYRO_TO_PIXEL_SCALE_Y;

            // Ignore small rotations inside the dead zone
            if (mappedPixelOffsetX < 25f && mappedPixelOffsetX > -25f &&
                    mappedPixelOffsetY < 25f && mappedPixelOffsetY > -25f) {
                // A reading inside the dead zone, under 0.125 rad/s on both axes, leaves the last
                // gaze in place instead of recentring it.
                return;
            }

            // Gaze is centre plus offset, not an accumulated position, so it follows the current
            // rate; in a 1080 by 1920 view, values[0]=0.3 and values[1]=-0.5 give offsets (100,
            // 60) and gaze (640, 1020).
            currentGazeX = (getWidth() / 2.0f) + mappedPixelOffsetX;
            currentGazeY = (getHeight() / 2.0f) + mappedPixelOffsetY;

            // Clamping keeps gaze within [0, width] and [0, height]; a reading clamped to the left
            // or top edge is then dropped by the next check, which also rejects NaN.
            currentGazeX = Math.max(0f, Math.min(getWidth(), currentGazeX));
            currentGazeY = Math.max(0f, Math.min(getHeight(), currentGazeY));

            if (!(currentGazeX > 0f) || !(currentGazeY > 0f)) {
                return;
            }

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed || !isInitialized) {
                        return;
                    }
                    try {
                        JniBridgeJava.nativeOnTouchesMoved(currentGazeX, currentGazeY);
                    } catch (Exception e) {
                        Log.e(TAG, "Error sending gyroscope gaze to native", e);
                    }
                }
            });
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
