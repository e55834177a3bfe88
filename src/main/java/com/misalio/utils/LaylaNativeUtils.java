package com.misalio.utils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.misalio.jni.UtilsJni;

/**
 * Hands UtilsJni to JavaScript. Each method calls the native function synchronously; the two
 * file conversions resolve with null, execPython with the script's output. Any exception rejects
 * with the code "Error" and its message, as CTranslate2 does.
 */
public class LaylaNativeUtils extends ReactContextBaseJavaModule {

    public LaylaNativeUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LaylaNativeUtils";
    }

    @ReactMethod
    public void convert_to_png(String inputFileString, String outputFileString, Promise promise) {
        try {
            UtilsJni.convert_to_png(inputFileString, outputFileString);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }

    @ReactMethod
    public void modify_png_text_chunk(String filePath, String text_key, String text_value, String dstFilePath,
            Promise promise) {
        try {
            UtilsJni.modify_png_text_chunk(filePath, text_key, text_value, dstFilePath);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }

    @ReactMethod
    public void execPython(String scriptPath, Promise promise) {
        try {
            String output = UtilsJni.execPython(scriptPath);
            promise.resolve(output);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }
}
