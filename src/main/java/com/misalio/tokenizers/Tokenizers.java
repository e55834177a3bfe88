/*
 * Exposes four text tokenizers to React Native JavaScript. Each bridge method passes the text and
 * a model path to a native function from the tokenizers-jni library. It copies the returned token
 * ids into a bridge array and resolves the promise with it, or rejects the promise with code ERROR
 * if anything throws. The library loads when the class loads, before any native call.
 */
package com.misalio.tokenizers;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

public class Tokenizers extends ReactContextBaseJavaModule {

  private int listenerCount = 0;

  public Tokenizers(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript finds this module through the bridge by this exact name.
    return "Tokenizers";
  }

  @ReactMethod
  public void tokenizeBgeM3(String sample, String modelPath, Promise promise) {
    try {
      // An exception here or while building the array rejects the promise, so it never resolves
      // with a partial array.
      int[] inputIds = tkn_tokenize_bgem3(sample, modelPath);
      WritableArray result = Arguments.createArray();
      // The bridge accepts a WritableArray, not an int[], so ids are pushed one at a time in
      // order; an empty result resolves to an empty array.
      for (int id : inputIds) {
        result.pushInt(id);
      }
      promise.resolve(result);
    }
    catch (Exception e)
    {
      promise.reject("ERROR", e);
    }
  }

  /**
   * Same flow as tokenizeBgeM3; only the native function differs.
   */
  @ReactMethod
  public void tokenizeBgeSmallEn(String sample, String modelPath, Promise promise) {
    try {
      int[] inputIds = tkn_tokenize_bgesmallen(sample, modelPath);
      WritableArray result = Arguments.createArray();
      for (int id : inputIds) {
        result.pushInt(id);
      }
      promise.resolve(result);
    }
    catch (Exception e)
    {
      promise.reject("ERROR", e);
    }
  }

  @ReactMethod
  public void tokenizeSentencePiece(String sample, String modelPath, Promise promise) {
    try {
      int[] inputIds = tkn_tokenize_sentencepiece(sample, modelPath);
      WritableArray result = Arguments.createArray();
      for (int id : inputIds) {
        result.pushInt(id);
      }
      promise.resolve(result);
    }
    catch (Exception e)
    {
      promise.reject("ERROR", e);
    }
  }

  @ReactMethod
  public void tokenizeRoberta(String sample, String modelPath, Promise promise) {
    try {
      int[] inputIds = tkn_tokenize_roberta(sample, modelPath);
      WritableArray result = Arguments.createArray();
      for (int id : inputIds) {
        result.pushInt(id);
      }
      promise.resolve(result);
    }
    catch (Exception e)
    {
      promise.reject("ERROR", e);
    }
  }

  static {
    // This runs once, when the class is first loaded, and binds the native methods below.
    System.loadLibrary("tokenizers-jni");
  }

  /**
   * These take no model handle, so each call passes the model path again.
   */
  private native int[] tkn_tokenize_bgem3(String sample, String modelPath);
  private native int[] tkn_tokenize_bgesmallen(String sample, String modelPath);
  private native int[] tkn_tokenize_sentencepiece(String sample, String modelPath);
  private native int[] tkn_tokenize_roberta(String sample, String modelPath);
}
