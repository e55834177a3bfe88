/*
 * Registers a React Native view named CubismView whose native view is a FrameLayout that builds
 * the rendering surface only after the model directory, model path and background image props have
 * all arrived. Each prop setter stores its value and retries creation, so prop order does not
 * matter; creation passes the model location to the native bridge, adds a full-size
 * CubismGLSurfaceView and starts it. When React drops the view, the container cleans up and
 * removes the surface.
 */
package com.misalio.cubism;

import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class CubismViewManager extends SimpleViewManager<FrameLayout> {

    public static final String REACT_CLASS = "CubismView";
    private static final String TAG = "CubismViewManager";

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected FrameLayout createViewInstance(@NonNull ThemedReactContext context) {
        Log.d(TAG, "Creating ConfigurableContainer");
        // The native bridge is given the current activity each time a view instance is created,
        // before any prop arrives.
        JniBridgeJava.SetActivityInstance(context.getCurrentActivity());

        return new ConfigurableContainer(context);
    }

    @ReactProp(name = "modelDirectoryName")
    public void setModelDirectoryName(@NonNull FrameLayout view, String modelDirectoryName) {
        ConfigurableContainer container = (ConfigurableContainer) view;
        container.setModelDirectoryName(modelDirectoryName);
    }

    @ReactProp(name = "modelPath")
    public void setModelPath(@NonNull FrameLayout view, String modelPath) {
        ConfigurableContainer container = (ConfigurableContainer) view;
        container.setModelPath(modelPath);
    }

    @ReactProp(name = "backgroundImagePath")
    public void setBackgroundImagePath(@NonNull FrameLayout view, String path) {
        if (path != null && path.startsWith("file://")) {
            path = path.substring(7);
        }

        ConfigurableContainer container = (ConfigurableContainer) view;
        container.setBackgroundImagePath(path);
    }

    @Override
    public void onDropViewInstance(@NonNull FrameLayout view) {
        ConfigurableContainer container = (ConfigurableContainer) view;
        // Container cleanup runs before the base drop; removing the surface may then trigger its
        // onDetachedFromWindow, whose second cleanup returns at once because isDestroyed is
        // already set.
        container.cleanup();
        super.onDropViewInstance(view);
    }

    private static class ConfigurableContainer extends FrameLayout {
        private String modelPath = "";
        private String modelDirectoryName = "";
        private String backgroundImagePath = null;
        private CubismGLSurfaceView cubismView = null;
        private boolean isConfigured = false;

        public ConfigurableContainer(@NonNull ThemedReactContext context) {
            super(context);
        }

        public void setModelDirectoryName(String newDirName) {
            this.modelDirectoryName = newDirName;
            tryCreateCubismView();
        }

        public void setModelPath(String newPath) {
            this.modelPath = newPath;
            tryCreateCubismView();
        }

        public void setBackgroundImagePath(String path) {
            this.backgroundImagePath = path;
            tryCreateCubismView();
        }

        // Creates the view once all props have been set
        private void tryCreateCubismView() {
            // An empty background path counts as set and only null waits; once isConfigured is
            // true, later prop changes do not rebuild the surface, and if creation throws the flag
            // stays false so the next prop update retries.
            if (isConfigured || modelDirectoryName.isEmpty() || modelPath.isEmpty() || backgroundImagePath == null) {
                return;
            }

            Log.d(TAG, "Creating CubismGLSurfaceView with model directory: " + modelPath + "/" + modelDirectoryName);
            try {
                JniBridgeJava.SetModelDirectoryName(modelDirectoryName);
                JniBridgeJava.SetModelPath(modelPath);

                cubismView = new CubismGLSurfaceView(getContext(), backgroundImagePath);
                addView(cubismView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                cubismView.startRendering();
                isConfigured = true;
            } catch (Exception e) {
                Log.e(TAG, "Error creating CubismGLSurfaceView", e);
            }
        }

        public void cleanup() {
            if (cubismView != null) {
                cubismView.cleanup();
                removeView(cubismView);
                // Clearing the reference makes a repeat cleanup a no-op.
                cubismView = null;
            }
        }
    }
}
