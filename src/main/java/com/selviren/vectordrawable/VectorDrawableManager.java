package com.selviren.vectordrawable;

import android.content.Context;
import android.widget.ImageView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Manager for the "VectorDrawable" React component: an ImageView showing the app drawable whose
 * name JS gives in "resourceName". A name with no such drawable shows nothing.
 */
public class VectorDrawableManager extends SimpleViewManager<ImageView> {

    public VectorDrawableManager(ReactApplicationContext reactContext) {
    }

    @Override
    public String getName() {
        return "VectorDrawable";
    }

    @Override
    protected ImageView createViewInstance(ThemedReactContext context) {
        return new ImageView(context);
    }

    @ReactProp(name = "resourceName")
    public void setResourceName(ImageView view, String resourceName) {
        Context context = view.getContext();
        int id = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        view.setImageResource(id);
    }
}
