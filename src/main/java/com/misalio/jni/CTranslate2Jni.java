/*
 * Declares native text calls that each take a model path and input text and return a string, plus
 * release_model for a path; the static block loads the backing library when the class is first
 * used.
 */
package com.misalio.jni;

public class CTranslate2Jni {
    static {
        System.loadLibrary("ctranslate2-jni");
    }

    public static native String translate_opusmt(String model_path, String text);
    public static native String translate_m2m100(String model_path, String text, String source_lang, String target_lang);
    public static native String summarise_flant5(String model_path, String text);
    public static native String summarise_bart(String model_path, String text);
    public static native String classify_xlmroberta(String model_path, String text);
    public static native void release_model(String model_path);
}
