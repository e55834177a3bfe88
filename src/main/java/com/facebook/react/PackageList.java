package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.selviren.vectordrawable.VectorDrawablePackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinking list of the packages this repo holds: React Native's own MainReactPackage and
 * VectorDrawablePackage. Each call returns a new mutable list, so the caller may add to it.
 */
public class PackageList {

    /**
     * Takes the host that asks for the list, as the generated list does; the list needs nothing
     * from it.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new VectorDrawablePackage()));
    }
}
