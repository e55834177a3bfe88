/*
 * Registers with React Native one view manager for vector drawables and no native modules.
 */
package com.selviren.vectordrawable;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VectorDrawablePackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Builds a new list on every call, holding one manager bound to the given context.
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new VectorDrawableManager(reactContext));
        return viewManagers;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Returns a shared, immutable empty list.
        return Collections.emptyList();
    }
}
