/*
 * React Native calls both methods with the app's context while it gathers packages. Each module
 * call builds a fresh LlamaCpp bound to that context, in a new list of its own.
 */
package com.misalio.llamacpp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the "LlamaCpp" native module with React Native; it has no view managers.
 */
public class LlamaCppPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Immutable and shared by all callers, so no view manager is ever made here.
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> nativeModules = new ArrayList<>();
        nativeModules.add(new LlamaCpp(reactContext));
        return nativeModules;
    }
}
