/*
 * Forwards text-model requests from React Native to static JNI methods: translation with two model
 * families, summarisation, classification and releasing a model, each identified by a model path.
 * Each bridge method passes its arguments through unchanged, resolves the promise with the native
 * result string, and turns any thrown Exception into a rejection with code Error and the exception
 * message.
 */
package com.misalio.ctranslate2;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.misalio.jni.CTranslate2Jni;

public class CTranslate2 extends ReactContextBaseJavaModule {
    private int listenerCount = 0;

    public CTranslate2(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CTranslate2";
    }

    @ReactMethod
    public void translate_opusmt(String source, String model_path, Promise promise) {
        try {
            // JavaScript passes source first but the JNI call takes model_path first; the same
            // swap holds for every method here that takes a source string.
            String translatedText = CTranslate2Jni.translate_opusmt(model_path, source);
            promise.resolve(translatedText);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }

    @ReactMethod
    public void translate_m2m100(String source, String srcLanguage, String targetLanguage, String model_path,
            Promise promise) {
        try {
            // Source and target language codes are forwarded as given, with no checking on the
            // Java side.
            String translatedText = CTranslate2Jni.translate_m2m100(model_path, source, srcLanguage, targetLanguage);
            promise.resolve(translatedText);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }

    @ReactMethod
    public void summarise_bart(String source, String model_path,
            Promise promise) {
        try {
            String summarisedText = CTranslate2Jni.summarise_bart(model_path, source);
            promise.resolve(summarisedText);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }

    @ReactMethod
    public void classify_xlmroberta(String source, String model_path,
            Promise promise) {
        try {
            String result = CTranslate2Jni.classify_xlmroberta(model_path, source);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }

    @ReactMethod
    public void release_model(String model_path, Promise promise) {
        try {
            CTranslate2Jni.release_model(model_path);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }
}
