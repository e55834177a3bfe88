/*
 * Bridges JavaScript to the native llama.cpp calls in LlamaCppJni and to LaylaInferenceService.
 * The REPL, single-shot inference and backend init run on new maximum-priority threads and settle
 * their promise from there, while the other calls run on the bridge thread that invokes them.
 * Events reach JavaScript by two routes: native code calls sendEvent through the callback passed
 * as this, and local broadcasts are relayed by a receiver that exists only between initialize and
 * invalidate. A model given as a content URI is opened as a read-only file descriptor, and its
 * number is passed on in place of a path.
 */
package com.misalio.llamacpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.misalio.jni.LlamaCppJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Implementing LlamaCppCallback lets the JNI calls take this as their callback, so native code can
 * reach sendEvent.
 */
public class LlamaCpp extends ReactContextBaseJavaModule implements LlamaCppJni.LlamaCppCallback {

  /**
   * Running total kept by addListener and removeListeners; for example, three addListener calls
   * and then removeListeners(2) leave 1.
   */
  private int listenerCount = 0;

  public LlamaCpp(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript looks the module up under this exact string.
    return "LlamaCpp";
  }

  /**
   * Relays each matching broadcast as a JS event; if an extra is absent, getStringExtra yields
   * null and that null is passed to sendEvent unchanged.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String eventName = intent.getStringExtra("eventName");
      String msg = intent.getStringExtra("msg");
      sendEvent(eventName, msg);
    }
  };

  @Override
  public void initialize() {
    super.initialize();

    // Only broadcasts sent with this exact action string reach the receiver.
    IntentFilter filter = new IntentFilter("com.misalio.LlamaCppServiceAction");
    LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(mMessageReceiver, filter);
  }

  @Override
  public void invalidate() {
    // Unregistering here means no broadcast can emit into the React context after invalidation.
    LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(mMessageReceiver);
    super.invalidate();
  }

  /**
   * The promise resolves as soon as the model source is ready, before the blocking native call
   * starts, so it signals a launch, not completion; a failure to open a content URI rejects it
   * with code "ERROR".
   */
  @ReactMethod
  public void repl_start(String log_path, String model_path, String lora_name, String mmproj_path, String prompt, 
                         String intro, String anti_prompt, String inout_pfx, String output_pfx, String session_file, 
                         String prompt_file, String _tensor_split, float temp, float dyntmp_range, float top_p, 
                         int top_k, float min_p, int n_ctx, int _n_threads, int n_batch, boolean use_flash_attn, 
                         boolean no_mmap, String kv_cache_type_str, float repeat_penalty, float dry_multiplier, 
                         float dry_base, float xtc_probability, int dry_allowed_length, int repeat_last_n, 
                         float xtc_threshold, float mirostat_tau, int dry_penalty_last_n, float mirostat_eta, 
                         float mirostat_eta_hi, int mirostat, int grp_attn_n, int grp_attn_w, int ngl, 
                         Promise promise) {
      Thread thread = new Thread(() -> {
          ParcelFileDescriptor fd = null;
          try {
              String resolvedModelPath = model_path;

              // Перевірка, якщо model_path є content URI
              if (model_path.startsWith("content://")) {
                  Uri uri = Uri.parse(model_path);
                  fd = this.getReactApplicationContext().getContentResolver().openFileDescriptor(uri, "r");
                  // The path becomes the descriptor's decimal number, so descriptor 57 is passed
                  // as "57".
                  resolvedModelPath = "" + fd.getFd();
              }

              // The REPL call blocks, so the promise is resolved before it starts
              promise.resolve(null);
              LlamaCppJni.llama_repl_start(log_path, resolvedModelPath, lora_name, mmproj_path, prompt,
                      intro, anti_prompt, inout_pfx, output_pfx, session_file,
                      prompt_file, _tensor_split, temp, dyntmp_range, top_p, top_k, min_p,
                      n_ctx, _n_threads, n_batch, use_flash_attn, no_mmap, kv_cache_type_str, repeat_penalty,
                      dry_multiplier, dry_base, xtc_probability, dry_allowed_length,
                      repeat_last_n, xtc_threshold, mirostat_tau, dry_penalty_last_n, mirostat_eta, 
                      mirostat_eta_hi, mirostat, grp_attn_n, grp_attn_w, ngl, this);
          } catch (Exception e) {
              promise.reject("ERROR", e.getMessage());
          } finally {
              // The descriptor is closed only after llama_repl_start returns, so it stays open for
              // the whole REPL session.
              if (fd != null) {
                  try {
                      fd.close();
                  } catch (IOException e) {
                      // Можна додати обробку помилки закриття, якщо потрібно
                  }
              }
          }
      });
      // Each call creates and starts a fresh thread; nothing here stops a second REPL thread from
      // running alongside an earlier one.
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
  }

  /**
   * Unlike repl_start, this resolves with the string returned by llama_infer, so the promise
   * settles only once native inference finishes.
   */
  @ReactMethod
  public void infer(String model_path, String prompt, String intro, String anti_prompt, String inout_pfx, String output_pfx,
                    int top_k, float temp, float top_p, float min_p, float repeat_penalty, int n_ctx, int ngl, 
                    Promise promise) {
      Thread thread = new Thread(() -> {
          ParcelFileDescriptor fd = null;
          try {
              String resolvedModelPath = model_path;

              // Перевірка, якщо model_path є content URI
              if (model_path.startsWith("content://")) {
                  Uri uri = Uri.parse(model_path);
                  try {
                      fd = this.getReactApplicationContext().getContentResolver()
                              .openFileDescriptor(uri, "r");
                      resolvedModelPath = "" + fd.getFd();
                  } catch (Exception e) {
                      // URI failures reject with code "ERROR", while failures from llama_infer
                      // reject with "Error".
                      promise.reject("ERROR", e.getMessage());
                      // Returning inside the try still runs the finally block, which closes the
                      // descriptor if one was opened.
                      return;
                  }
              }

              String inferResult = LlamaCppJni.llama_infer(resolvedModelPath, prompt, intro, anti_prompt, inout_pfx, output_pfx,
                      top_k, temp, top_p, min_p, repeat_penalty, n_ctx, ngl, this);

              promise.resolve(inferResult);
          } catch (Exception e) {
              promise.reject("Error", e.getMessage());
          } finally {
              if (fd != null) {
                  try {
                      fd.close();
                  } catch (IOException e) {
                  }
              }
          }
      });
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
  }


  /**
   * Runs synchronously on the calling bridge thread, so that thread blocks until the native call
   * returns.
   */
  @ReactMethod
  public void describe_img(String model_path, String embd_lora, String mmproj_path, Promise promise) {
      try {
          String result = LlamaCppJni.llama_describe_img(model_path, embd_lora, mmproj_path);
          promise.resolve(result);
      } catch (Exception e) {
          promise.reject("Error", e.getMessage());
      }
  }

  @ReactMethod
  public void repl_send_msg(String msg, int send_eos, String img_path, String audio_path, String audio_out_path) {
      // Non-ASCII text is sent as UTF-8 bytes; for example, "é" becomes two bytes.
      byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
      LlamaCppJni.llama_repl_send_msg(msgBytes, send_eos, img_path, audio_path, audio_out_path);
  }

  @ReactMethod
  public void json_schema_to_grammar(String schema, Promise promise) {
    try {
      // Also synchronous on the calling thread; any exception becomes a rejection with code
      // "Error".
      String res = LlamaCppJni.llama_json_schema_to_grammar(schema);
      promise.resolve(res);
    } catch (Exception e) {
      promise.reject("Error", e.getMessage());
    }
  }

  /**
   * May run on whatever thread calls it, whether the native callback thread or the receiver's
   * thread.
   */
  @Override
  public void sendEvent(String eventName, String msg) {
    this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, msg);
  }

  @ReactMethod
  public void addListener(String eventName) {
    listenerCount++;
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    listenerCount -= count;
  }

  /**
   * Copies the content behind a URI to the path given as fileName, then resolves with that file's
   * absolute path.
   */
  @ReactMethod
  public void save_model_from_content_uri(String uri, String fileName, Promise promise) {
      InputStream is = null;
      FileOutputStream fos = null;
      try {
          // Convert the URI string to a URI object
          Uri fileUri = Uri.parse(uri);

          // Open an input stream from the content URI
          is = getReactApplicationContext().getContentResolver().openInputStream(fileUri);

          // Create the file object
          File file = new File(fileName);

          // Create the directory if it doesn't exist
          if (!file.exists()) {
              // fileName must include a directory: a bare name makes getParentFile return null,
              // and the resulting exception rejects the promise.
              file.getParentFile().mkdirs(); // Create the necessary directories
          }

          // Open an output stream to write to the file
          fos = new FileOutputStream(file);

          // Create a buffer for reading the data
          byte[] buffer = new byte[1024];
          int length;

          // Read from the input stream and write to the output stream
          while ((length = is.read(buffer)) > 0) {
              // Only the bytes actually read are written, so a short final chunk, such as 300 of
              // 1024 bytes, adds no stale bytes from the buffer.
              fos.write(buffer, 0, length);
          }

          // Resolve the promise with the file path
          promise.resolve(file.getAbsolutePath());
      } catch (Exception e) {
          // Reject the promise with the error
          promise.reject(e);
      } finally {
          try {
              // Close the streams to free up resources
              if (is != null) {
                  is.close();
              }
              if (fos != null) {
                  fos.close();
              }
          } catch (IOException e) {
              // Handle IOException during stream closing
              e.printStackTrace();
          }
      }
  }

  @ReactMethod
  public void getNumberOfCPUCores(Promise promise) {
      try {
        // Counts the processors available to the JVM at the moment of the call.
        int cores = Runtime.getRuntime().availableProcessors();
        promise.resolve (cores);
      } catch (Exception e) {
        promise.reject ("Error", e);
      }    
  }

  @ReactMethod
  public void llamaBackendInit(String log_path, boolean use_flash_attn, boolean no_mmap, Promise promise) {
      try {
        // The promise resolves only after llama_init returns on this thread.
        Thread thread = new Thread (() -> {
            try {
              LlamaCppJni.llama_init(log_path, use_flash_attn, no_mmap);
              promise.resolve(null);
            } catch (Exception e) {
              promise.reject ("Error", e);
            }
        }
        );
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
      } catch (Exception e) {
        promise.reject ("Error", e);
      }
  }

  @ReactMethod
  public void startReplWidget(String log_path, String model_path, String lora_name, String mmproj_path, String prompt, 
                              String intro, String anti_prompt, String inout_pfx, String output_pfx, String session_file,
                              String prompt_file, String tensor_split, float temp, float dyntmp_range, float top_p, 
                              int top_k, float min_p, int n_ctx, int n_threads, int n_batch, boolean use_flash_attn, 
                              boolean no_mmap, String kv_cache_type_str, float repeat_penalty, float dry_multiplier, 
                              float dry_base, int dry_allowed_length, int repeat_last_n, int dry_penalty_last_n, 
                              float xtc_probability, float xtc_threshold, int mirostat, float mirostat_tau, 
                              float mirostat_eta, int grp_attn_n, int grp_attn_w, int ngl, int max_response_length, 
                              Promise promise) {
      // Without overlay permission, no service is started and the promise rejects with
      // "MISSING_PERMISSION".
      boolean canDrawOverlays = Settings.canDrawOverlays(getReactApplicationContext());
      if (canDrawOverlays) {
        Intent i=new Intent(getReactApplicationContext(), LaylaInferenceService.class);

        // Several extra keys differ from the parameter names: intro goes under basePrompt,
        // output_pfx under inputSuffix, tensor_split under devices, repeat_last_n under
        // repetition_penalty_range, and dry_penalty_last_n under dry_penalty_range.
        i.putExtra("logPath", log_path);
        i.putExtra("modelPath", model_path);
        i.putExtra("loraName", lora_name);
        i.putExtra("mmprojPath", mmproj_path);
        i.putExtra("prompt", prompt);
        i.putExtra("basePrompt", intro);
        i.putExtra("antiPrompt", anti_prompt);
        i.putExtra("inputPrefix", inout_pfx);
        i.putExtra("inputSuffix", output_pfx);
        i.putExtra("sessionFile", session_file);
        i.putExtra("promptCacheFile", prompt_file);
        i.putExtra("devices", tensor_split);
        i.putExtra("temp", temp);
        i.putExtra("dyntmp_range", dyntmp_range);
        i.putExtra("top_p", top_p);
        i.putExtra("top_k", top_k);
        i.putExtra("min_p", min_p);
        i.putExtra("n_ctx", n_ctx);
        i.putExtra("n_threads", n_threads);
        i.putExtra("n_batch", n_batch);
        i.putExtra("use_flash_attn", use_flash_attn);
        i.putExtra("no_mmap", no_mmap);
        i.putExtra("kv_cache_type_str", kv_cache_type_str);
        i.putExtra("repetition_penalty", repeat_penalty);
        i.putExtra("dry_multiplier", dry_multiplier);
        i.putExtra("dry_base", dry_base);
        i.putExtra("dry_allowed_length", dry_allowed_length);
        i.putExtra("repetition_penalty_range", repeat_last_n);
        i.putExtra("dry_penalty_range", dry_penalty_last_n);
        i.putExtra("xtc_probability", xtc_probability);
        i.putExtra("xtc_threshold", xtc_threshold);
        i.putExtra("mirostat", mirostat);
        i.putExtra("mirostat_tau", mirostat_tau);
        i.putExtra("mirostat_eta", mirostat_eta);
        i.putExtra("grp_attn_n", grp_attn_n);
        i.putExtra("grp_attn_w", grp_attn_w);
        i.putExtra("ngl", ngl);
        i.putExtra("max_response_length", max_response_length);

        // startService only hands the intent off, so resolving true means the request was sent,
        // not that inference started.
        getReactApplicationContext().startService(i);
        promise.resolve(true);
      } else {
        promise.reject ("Error", "MISSING_PERMISSION");
      }
  }

  @ReactMethod
  public void killReplWidget(Promise promise) {
      boolean canDrawOverlays = Settings.canDrawOverlays(getReactApplicationContext());
      if (canDrawOverlays) {
        Intent i = new Intent(getReactApplicationContext(), LaylaInferenceService.class);
        // The intent carries only the kill extra, with no model settings.
        i.putExtra("kill", 1);
        getReactApplicationContext().startService(i);
        promise.resolve(true);
      } else {
        // Resolves true even without permission, so the caller cannot tell whether a kill request
        // was actually sent.
        promise.resolve (true);
      }
  }

  @ReactMethod
  public void isAppearOnTopGranted (Promise promise) {
      // Missing permission is reported as a rejection rather than a resolved false, so callers
      // must catch it.
      boolean canDrawOverlays = Settings.canDrawOverlays(getReactApplicationContext());
      if (canDrawOverlays) {
        promise.resolve(true);
      } else {
        promise.reject("Error", "MISSING_PERMISSION");
      }
  }

  @ReactMethod
  void isCPUi8mmSupported(Promise promise) {
      // The native int maps to a boolean, so any positive value gives true and 0 gives false.
      int isSupported = LlamaCppJni.isCPUi8mmSupported();
      promise.resolve(isSupported > 0);
  }

  @ReactMethod
  void isCPUDotProdSupported(Promise promise) {
      // Same mapping as above for the dot-product flag: a positive value is true.
      int isSupported = LlamaCppJni.isCPUDotProdSupported();
      promise.resolve(isSupported > 0);
  } 
}
