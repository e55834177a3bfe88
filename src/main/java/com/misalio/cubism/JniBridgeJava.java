package com.misalio.cubism;

import android.app.Activity;
import android.content.Context;

/**
 * Java side of the Cubism bridge. The activity and context are kept here; everything else goes to
 * the native library, which holds the model state and draws it on the GL thread.
 */
public class JniBridgeJava {
    private static Activity _activityInstance;
    private static Context _context;

    static {
        System.loadLibrary("cubism-jni");
    }

    public static void SetActivityInstance(Activity activity) {
        _activityInstance = activity;
    }

    public static void SetContext(Context context) {
        _context = context;
    }

    public static native void SetModelDirectoryName(String modelDirectoryName);

    public static native void SetModelPath(String modelPath);

    public static native void nativeOnStart();

    public static native void nativeOnPause();

    public static native void nativeOnStop();

    public static native void nativeOnDestroy();

    public static native void nativeOnSurfaceCreated();

    public static native void nativeOnSurfaceChanged(int width, int height);

    public static native void nativeOnDrawFrame();

    public static native void nativeOnTouchesBegan(float pointX, float pointY);

    public static native void nativeOnTouchesEnded(float pointX, float pointY);

    public static native void nativeOnTouchesMoved(float pointX, float pointY);

    public static native void setExpression(String expressionId);

    public static native void setModelLipSyncParameterValue(float value);

    public static native void setModelScale(float scale);

    public static native void setModelTranslateX(float translateX);

    public static native void setModelTranslateY(float translateY);
}
