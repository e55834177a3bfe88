package com.misalio.cubism;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Connects the output-mix Visualizer to the model's lip sync parameter. Each start creates one
 * polling thread with its own Looper. stopLipSync quits that Looper, so a later start builds a new
 * thread.
 */
public class RNCubism extends ReactContextBaseJavaModule {

  private static final String TAG = "RNCubism";

  private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 1001; // Arbitrary code for permission request

  private final int audioSessionId = 0; // Audio session 0 is typically the main output session
  private final long pollingIntervalMillis = 100; // Poll every 100ms

  private Visualizer visualizer = null;
  private Handler pollingHandler = null;
  private Thread handlerThread = null;
  private Looper handlerLooper = null;
  private volatile boolean isVisualizing = false;

  /**
   * Levels at or below this floor become a linear amplitude of exactly 0.0.
   */
  private static final double MIN_DB_FLOOR = -90.0;

  /**
   * Runs on the polling thread. Every failure is caught here so the Looper keeps running. Only an
   * IllegalStateException ends polling.
   */
  private final Runnable pollVolumeRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        Log.i(TAG, "pollVolumeRunnable run, isVisualising: " + isVisualizing);

        if (visualizer != null) {
          Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
          int visualizerResult = visualizer.getMeasurementPeakRms(measurement);

          if (visualizerResult == Visualizer.SUCCESS) {
            Log.d(TAG, "Raw mRms: " + measurement.mRms + ", Raw mPeak: " + measurement.mPeak);
            
            // Scale the millibel readings and clamp them to [MIN_DB_FLOOR, 0]
            double rmsDb = measurement.mRms / 100.0;
            double peakDb = measurement.mPeak / 100.0;
            // Example: an mRms of -600 gives -6.0, and 10^(-6/20) below turns that into about
            // 0.501. Readings above 0 clamp to 0 and give 1.0.
            double clampedRmsDb = Math.max(MIN_DB_FLOOR, Math.min(0.0, rmsDb));
            double clampedPeakDb = Math.max(MIN_DB_FLOOR, Math.min(0.0, peakDb));

            // Convert to linear amplitude; values at the floor count as silence
            double normalizedRms = clampedRmsDb > MIN_DB_FLOOR ? Math.pow(10, clampedRmsDb / 20.0) : 0.0;
            double normalizedPeak = clampedPeakDb > MIN_DB_FLOOR ? Math.pow(10, clampedPeakDb / 20.0) : 0.0;

            onVolumeDataReceived(normalizedRms, clampedRmsDb, normalizedPeak);
          } else {
            Log.e(TAG, "Failed to get Visualizer Peak/RMS measurement: " + visualizerResult);
            // A failed measurement is only logged. The next poll is still scheduled.
            handleInternalError("Visualizer measurement error: " + visualizerResult);
          }
        }
      } catch (IllegalStateException e) {
        // Visualizer might have been released unexpectedly
        Log.w(TAG, "Visualizer is no longer active (IllegalStateException). Stopping polling.", e);
        // This runs on the polling thread itself. quitSafely lets the current run finish, and the
        // cleared flag stops the repost below.
        stopLipSync(); // Clean up
      } catch (Exception e) {
        Log.e(TAG, "Exception during Visualizer polling", e);
        handleInternalError("Visualizer polling exception: " + e.getMessage());
      }

      // Each run posts the next one 100 ms later, but only while the flag is set. Clearing the
      // flag ends the chain even if removeCallbacks runs while a poll is in progress; the last
      // run quits the thread's Looper, also when stop came before the thread had one.
      if (isVisualizing && pollingHandler != null) {
        pollingHandler.postDelayed(this, pollingIntervalMillis);
      } else {
        Looper.myLooper().quitSafely();
      }
    }
  };

  public RNCubism(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNCubism";
  }

  @ReactMethod
  public void startLipSync() {
    // Check for RECORD_AUDIO permission
    if (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "RECORD_AUDIO permission not granted.");
      return;
    }
    
    // Check for MODIFY_AUDIO_SETTINGS permission as well
    if (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) !=
        PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "RECORD_AUDIO permission not granted.");
      return;
    }

    // Without this guard a second start would create a second Visualizer and polling thread.
    if (isVisualizing) {
      Log.d(TAG, "Visualizer is already active.");
      return;
    }

    try {
      // Start a new thread for the handler loop
      handlerThread = new Thread(new Runnable() {
        @Override
        public void run() {
          Looper.prepare();
          // These fields are assigned on the new thread, so they can still be null right after
          // start() returns. That is why stopLipSync checks them for null.
          handlerLooper = Looper.myLooper();
          pollingHandler = new Handler(handlerLooper);
          pollingHandler.post(pollVolumeRunnable); // Initial poll
          Looper.loop();
          Log.d(TAG, "AudioVisualizerThread Looper finished.");
          // Reached only after the Looper has been quit. A newer start's thread may own the
          // fields by now; they are cleared only while they are this thread's.
          if (handlerLooper == Looper.myLooper()) {
            handlerLooper = null;
            pollingHandler = null;
          }
        }
      }, "AudioVisualizerThread");

      // Initialize Visualizer with the global output mix session ID (0)
      visualizer = new Visualizer(audioSessionId);
      visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
      visualizer.setEnabled(true);
      Log.i(TAG, "Visualizer initialized and enabled for session: " + audioSessionId);

      // Set before the thread starts so that the first poll's reschedule check passes.
      isVisualizing = true;
      handlerThread.start(); // Start the handler thread

    } catch (SecurityException e) {
      Log.e(TAG, "RECORD_AUDIO permission denied. Cannot initialize Visualizer.", e);
      handleInternalError("Audio visualization requires RECORD_AUDIO permission.");
      if (visualizer != null) {
        visualizer.release();
      }
      visualizer = null;
      if (handlerLooper != null) {
        handlerLooper.quitSafely();
      }
      handlerThread = null;
    } catch (UnsupportedOperationException e) {
      Log.e(TAG, "Visualizer not supported on this device/session.", e);
      handleInternalError("Audio visualization not supported on this device.");
      if (visualizer != null) {
        visualizer.release();
      }
      visualizer = null;
      if (handlerLooper != null) {
        handlerLooper.quitSafely();
      }
      handlerThread = null;
    } catch (Exception e) {
      Log.e(TAG, "Unexpected exception initializing Visualizer", e);
      handleInternalError("Failed to initialize audio visualizer: " + e.getMessage());
      if (visualizer != null) {
        visualizer.release();
      }
      visualizer = null;
      if (handlerLooper != null) {
        handlerLooper.quitSafely();
      }
      handlerThread = null;
    }
  }

  @ReactMethod
  public void stopLipSync() {
    if (!isVisualizing) {
      Log.d(TAG, "Visualizer is not active, nothing to stop.");
      return;
    }

    // Cleared first so that a poll already running does not post another one.
    isVisualizing = false; // Set flag first to stop new polls

    if (pollingHandler != null) {
      pollingHandler.removeCallbacks(pollVolumeRunnable);
    }
    if (handlerLooper != null) {
      handlerLooper.quitSafely(); // Quit the handler thread's looper
    }

    if (visualizer != null) {
      if (visualizer.getEnabled()) {
        visualizer.setEnabled(false);
      }
      visualizer.release();
      Log.i(TAG, "Visualizer disabled and released for session: " + audioSessionId);
    }
    visualizer = null;
    handlerThread = null; // Allow garbage collection

    // Send default/zero values once visualization has stopped
    onVolumeDataReceived(0.0, MIN_DB_FLOOR, 0.0);
  }

  /**
   * Receives the linear volume amplitudes measured by the Visualizer and
   * forwards a lip sync value to the model.
   * 
   * @param normalizedLinearRms  linear RMS amplitude (0.0 to 1.0)
   * @param dBFS                 clamped RMS level in dB
   * @param normalizedLinearPeak linear peak amplitude (0.0 to 1.0)
   */
  private void onVolumeDataReceived(double normalizedLinearRms, double dBFS, double normalizedLinearPeak) {
    Log.i(TAG, "Internal Volume Data: RMS=" + String.format("%.4f", normalizedLinearRms) +
          ", dBFS=" + String.format("%.2f", dBFS) +
          ", Peak=" + String.format("%.4f", normalizedLinearPeak));

    // The goal is a "p" value that's low when quiet, and higher when loud.
    // Below the silence threshold p stays 0.
    // This acts like a mathematical "noise gate".
    float p = 0.0f;
    // A linear peak of 0.5 is about -6 dBFS.
    double SILENCE_THRESHOLD = 0.5; // Adjust this threshold to your needs
    // Example: a peak of 0.65 gives (0.65 - 0.5) / 0.3 = 0.5. A peak of exactly 0.5 stays 0
    // because the test is strict. Peaks of 0.8 and above clamp to 1.0.
    if (normalizedLinearPeak > SILENCE_THRESHOLD) {
      // Map peaks between the silence threshold and 0.8 to the 0.0-1.0 range.
      p = (float) ((normalizedLinearPeak - SILENCE_THRESHOLD) / (0.8 - SILENCE_THRESHOLD));
      // Ensure p doesn't exceed 1.0 for peaks above 0.8.
      p = Math.max(0.0f, Math.min(1.0f, p));
    }

    Log.d(TAG, "Calculated lipSyncP: " + String.format("%.4f", p));

    // Call the bridge to send the data to the C++ core; every other call sends 0
    counter++;
    
    // counter counts every call, including the zero sent by stopLipSync. Odd counts send p and
    // even counts send 0, so with 100 ms polling a nonzero value reaches the model at most every
    // 200 ms. After overflow counter goes negative, but odd negatives give -1, which still differs
    // from 0, so the alternation continues.
    float displayValue = (counter % 2 != 0) ? p : 0;
    JniBridgeJava.setModelLipSyncParameterValue(displayValue);

  }

  private int counter =0;
  /**
   * Logs internal errors from the Visualizer.
   * 
   * @param errorMessage A description of the internal error.
   */
  private void handleInternalError(String errorMessage) {
    Log.e(TAG, "Internal Visualizer Error: " + errorMessage);
  }

  @ReactMethod
  public void setExpression(String id, Promise promise) {
    try {
      JniBridgeJava.setExpression(id);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void setModelLipSyncParameterValue(float value) {
    JniBridgeJava.setModelLipSyncParameterValue(value);
  }

  @ReactMethod
  public void setModelScale(float scale) {
    JniBridgeJava.setModelScale(scale);
  }

  @ReactMethod
  public void setModelTranslateX(float tx) {
    JniBridgeJava.setModelTranslateX(tx);
  }

  @ReactMethod
  public void setModelTranslateY(float ty) {
    JniBridgeJava.setModelTranslateY(ty);
  }
}
