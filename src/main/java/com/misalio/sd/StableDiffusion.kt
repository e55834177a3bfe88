/*
 * Bridges React Native JavaScript to the native image routines in SDJni. Generation, upscaling and
 * conversion each run on a new thread and settle their Promise from it, while the SoC query runs
 * on the calling thread. Events reach JavaScript in two ways: onProgress emits SD_PROGRESS maps
 * because this module is handed to SDJni.sd as its callback, and a local broadcast receiver,
 * registered in initialize and removed in invalidate, re-emits each matching broadcast as a named
 * event. generateImageWidget instead hands its settings to StableDiffusionService and leaves the
 * work to it.
 */
package com.misalio.sd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.misalio.jni.SDJni
import java.io.File
import java.util.Random

class StableDiffusion internal constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), SDJni.SDGenImgCallback {

    private var listenerCount = 0

    override fun getName(): String {
        return "StableDiffusion"
    }

    override fun initialize() {
        super.initialize()
        // Only broadcasts with this exact action reach mMessageReceiver, and LocalBroadcastManager
        // delivers them only within this app's process.
        val filter = IntentFilter("com.misalio.StableDiffusionAction")
        LocalBroadcastManager.getInstance(getReactApplicationContext())
            .registerReceiver(mMessageReceiver, filter)
    }

    override fun invalidate() {
        // The receiver is removed before super.invalidate so it no longer emits into the React
        // context that is being torn down.
        LocalBroadcastManager.getInstance(getReactApplicationContext())
            .unregisterReceiver(mMessageReceiver)
        super.invalidate()
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both values come from the sender's extras: a missing eventName makes the !! below
            // throw inside onReceive, while a missing msg is emitted as a null payload.
            val eventName = intent.getStringExtra("eventName")
            val msg = intent.getStringExtra("msg")
            getReactApplicationContext().getJSModule(RCTDeviceEventEmitter::class.java)
                .emit(eventName!!, msg)
        }
    }

    /**
     * Each call becomes one SD_PROGRESS event carrying step, totalSteps and stepsMs, with the
     * Float widened to Double because WritableMap stores numbers through putInt and putDouble.
     */
    override fun onProgress(step: Int, totalSteps: Int, stepsMs: Float) {
        Log.i("layla-sd", "SD_PROGRESS $step")
        val map: WritableMap = Arguments.createMap()
        map.putInt("step", step)
        map.putInt("totalSteps", totalSteps)
        map.putDouble("stepsMs", stepsMs.toDouble())
        getReactApplicationContext().getJSModule(RCTDeviceEventEmitter::class.java)
            .emit("SD_PROGRESS", map)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount++
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount -= count
    }

    @ReactMethod
    fun generateImage(
        sdModelType: Int,
        modelPath: String,
        steps: Int,
        positivePrompt: String,
        negativePrompt: String,
        cfg: Float,
        seed: Int,
        width: Int,
        outputPath: String,
        promise: Promise
    ) {
        Thread(Runnable {
            try {
                val random = Random()
                // A seed of zero or below asks for a random one: nextInt(Int.MAX_VALUE) gives 0 to
                // Int.MAX_VALUE - 1, so adding 1 keeps the result in 1..Int.MAX_VALUE.
                val _seed = if (seed <= 0) random.nextInt(Int.MAX_VALUE) + 1 else seed
                // The name records the seed actually used, the steps and the cfg, e.g. seed 42, 20
                // steps and cfg 7.5 give seed42_steps20_cfg7.5_t<time>.png.
                val filename =
                    "seed" + _seed + "_steps" + steps + "_cfg" + cfg + "_t" + System.currentTimeMillis()
                        .toInt() + ".png"

                val f = File(outputPath, filename)
                // Model type 3 is refused before any native call, so the catch below rejects with
                // this message.
                if (sdModelType == 3) {
                    throw Exception("mediapipe models are not supported yet");
                } else {
                    // This module is passed as the callback, so its onProgress can report steps
                    // while the image is written to f.
                    SDJni.sd(
                        sdModelType,
                        "$modelPath/",
                        positivePrompt,
                        negativePrompt,
                        steps,
                        width,
                        cfg,
                        _seed,
                        f.absolutePath,
                        this
                    )
                }
                Log.i("layla-sd", "SD_DONE: " + f.absolutePath)
                // The Promise is resolved with the path only after SDJni.sd returns without
                // throwing.
                promise.resolve(f.absolutePath)
            } catch (e: Exception) {
                // Any Exception rejects with code "error"; its message is appended as is, so the
                // text may end in null.
                promise.reject("error", "Failed to generate image: " + e.message)
            }
        }).start()
    }

    @ReactMethod
    fun generateImageWidget(
        sdModelType: Int,
        modelPath: String,
        steps: Int,
        positivePrompt: String,
        negativePrompt: String,
        cfg: Float,
        seed: Int,
        width: Int,
        promise: Promise
    ) {
        // Without the draw-over-other-apps permission nothing is started and the Promise rejects
        // with MISSING_PERMISSION.
        if (Settings.canDrawOverlays(reactApplicationContext)) {
            val intent = Intent(reactApplicationContext, StableDiffusionService::class.java)
            intent.putExtra("sdModelType", sdModelType)
            intent.putExtra("modelPath", modelPath)
            intent.putExtra("steps", steps)
            intent.putExtra("positivePrompt", positivePrompt)
            intent.putExtra("negativePrompt", negativePrompt)
            intent.putExtra("cfg", cfg)
            intent.putExtra("seed", seed)
            intent.putExtra("width", width)
            reactApplicationContext.startService(intent)
            // Resolves true once startService is called, not when an image exists; no output path
            // is sent to the service.
            promise.resolve(true)
        } else {
            promise.reject("Error", "MISSING_PERMISSION")
        }
    }

    @ReactMethod
    fun upscaleImage(
        imgFilePath: String,
        upscaledImgOutputPath: String,
        ncnnParamsPath: String,
        ncnnBinPath: String,
        promise: Promise
    ) {
        Thread(Runnable {
            try {
                SDJni.upscale(
                    ncnnParamsPath,
                    ncnnBinPath,
                    imgFilePath,
                    upscaledImgOutputPath
                )
                // Resolves with the output path the caller supplied, once SDJni.upscale returns
                // without throwing.
                promise.resolve(upscaledImgOutputPath)
            } catch (e: Exception) {
                promise.reject("error", "Failed to upscale image: " + e.message)
            }
        }).start()
    }

    @ReactMethod
    fun convertSafetensorToMnn(modeDir: String, modelFilename: String, promise: Promise) {
        Thread(Runnable {
            try {
                // The filename is passed first and the directory second, the reverse of this
                // method's parameter order.
                SDJni.safetensor2mnn(
                    modelFilename,
                    modeDir
                )
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("error", "Failed to convert safetensors to mnn: " + e.message)
            }
        }).start()
    }

    @ReactMethod
    fun sdQnnGetSocs(libQnnHtpPath: String, promise: Promise) {
        try {
            // Unlike the other native calls, this one runs on the calling thread; each returned
            // name is copied into a WritableArray so JavaScript receives a list.
            val socs_list = SDJni.sd_qnn_get_socs(libQnnHtpPath);
            val arr: WritableArray = Arguments.createArray()
            for (soc in socs_list) {
                arr.pushString(soc)
            }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("error", "Failed to get qnn socs: " + e.message)
        }
    }
}
