/*
 * React Native calls both methods with the app's context while it gathers packages. Each call
 * builds new instances, each in a new mutable list. The view manager is made without a context;
 * the module gets the one passed in.
 */
package com.misalio.cubism;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the RNCubism module and the CubismView view manager with React Native.
 */
public class CubismPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new CubismViewManager());
        return viewManagers;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> nativeModules = new ArrayList<>();
        nativeModules.add(new RNCubism(reactContext));
        return nativeModules;
    }
}
