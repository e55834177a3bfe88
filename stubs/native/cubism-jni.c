/*
 * Stands in for the Live2D Cubism bridge and core (libcubism-jni), which are not served.
 * It takes every call of com.misalio.cubism.JniBridgeJava, keeps the model state those calls
 * set (directory, path, expression, scale, translation, lip-sync value, gaze drag, lifecycle,
 * surface size) and logs each change through android.util.Log.d with tag "CubismJni".
 * It draws nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char model_dir[512] = "";
static char model_path[512] = "";
static char expression[128] = "";
static char lifecycle[16] = "created";
static float scale = 1.0f, translate_x = 0.0f, translate_y = 0.0f, lip_sync = 0.0f;
static float gaze_x = 0.0f, gaze_y = 0.0f;
static int dragging = 0, width = 0, height = 0;
static long frames = 0;

/* Formats the message and hands it to android.util.Log.d; stderr if that class is not there. */
static void logd(JNIEnv *env, const char *fmt, ...) {
    char msg[1200];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = log ? (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (!d) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "CubismJni: %s\n", msg);
        return;
    }
    jstring tag = (*env)->NewStringUTF(env, "CubismJni");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t n) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(dst, n, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Logs the whole state held, after a lifecycle step. */
static void log_state(JNIEnv *env, const char *event) {
    logd(env, "%s: state=%s model=%s/%s expression=%s scale=%.3f translate=%.3f,%.3f lipSync=%.3f gaze=%.2f,%.2f dragging=%d surface=%dx%d frames=%ld",
         event, lifecycle, model_path, model_dir, expression, scale, translate_x, translate_y, lip_sync,
         gaze_x, gaze_y, dragging, width, height, frames);
}

#define FN(name) JNIEXPORT void JNICALL Java_com_misalio_cubism_JniBridgeJava_##name

FN(SetModelDirectoryName)(JNIEnv *env, jclass c, jstring s) {
    pthread_mutex_lock(&lock);
    copy_jstring(env, s, model_dir, sizeof model_dir);
    logd(env, "SetModelDirectoryName: %s", model_dir);
    pthread_mutex_unlock(&lock);
}

FN(SetModelPath)(JNIEnv *env, jclass c, jstring s) {
    pthread_mutex_lock(&lock);
    copy_jstring(env, s, model_path, sizeof model_path);
    logd(env, "SetModelPath: %s", model_path);
    pthread_mutex_unlock(&lock);
}

FN(setExpression)(JNIEnv *env, jclass c, jstring s) {
    pthread_mutex_lock(&lock);
    copy_jstring(env, s, expression, sizeof expression);
    logd(env, "setExpression: %s", expression);
    pthread_mutex_unlock(&lock);
}

static void set_float(JNIEnv *env, float *field, float v, const char *name) {
    pthread_mutex_lock(&lock);
    *field = v;
    logd(env, "%s: %.3f", name, v);
    pthread_mutex_unlock(&lock);
}

FN(setModelScale)(JNIEnv *env, jclass c, jfloat v) { set_float(env, &scale, v, "setModelScale"); }
FN(setModelTranslateX)(JNIEnv *env, jclass c, jfloat v) { set_float(env, &translate_x, v, "setModelTranslateX"); }
FN(setModelTranslateY)(JNIEnv *env, jclass c, jfloat v) { set_float(env, &translate_y, v, "setModelTranslateY"); }
FN(setModelLipSyncParameterValue)(JNIEnv *env, jclass c, jfloat v) {
    set_float(env, &lip_sync, v, "setModelLipSyncParameterValue");
}

/* A drag starts at Began, follows Moved only while started, and stops at Ended. */
static void touch(JNIEnv *env, const char *name, int phase, float x, float y) {
    pthread_mutex_lock(&lock);
    if (phase == 0) dragging = 1;
    if (phase == 0 || dragging) {
        gaze_x = x;
        gaze_y = y;
    }
    if (phase == 2) dragging = 0;
    logd(env, "%s: %.2f,%.2f dragging=%d", name, x, y, dragging);
    pthread_mutex_unlock(&lock);
}

FN(nativeOnTouchesBegan)(JNIEnv *env, jclass c, jfloat x, jfloat y) { touch(env, "nativeOnTouchesBegan", 0, x, y); }
FN(nativeOnTouchesMoved)(JNIEnv *env, jclass c, jfloat x, jfloat y) { touch(env, "nativeOnTouchesMoved", 1, x, y); }
FN(nativeOnTouchesEnded)(JNIEnv *env, jclass c, jfloat x, jfloat y) { touch(env, "nativeOnTouchesEnded", 2, x, y); }

static void step(JNIEnv *env, const char *event, const char *state) {
    pthread_mutex_lock(&lock);
    snprintf(lifecycle, sizeof lifecycle, "%s", state);
    log_state(env, event);
    pthread_mutex_unlock(&lock);
}

FN(nativeOnStart)(JNIEnv *env, jclass c) { step(env, "nativeOnStart", "started"); }
FN(nativeOnPause)(JNIEnv *env, jclass c) { step(env, "nativeOnPause", "paused"); }
FN(nativeOnStop)(JNIEnv *env, jclass c) { step(env, "nativeOnStop", "stopped"); }
FN(nativeOnDestroy)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    snprintf(lifecycle, sizeof lifecycle, "destroyed");
    log_state(env, "nativeOnDestroy");
    /* The model is released: a later view starts from the defaults again. */
    model_dir[0] = model_path[0] = expression[0] = '\0';
    scale = 1.0f;
    translate_x = translate_y = lip_sync = gaze_x = gaze_y = 0.0f;
    dragging = 0;
    frames = 0;
    pthread_mutex_unlock(&lock);
}

FN(nativeOnSurfaceCreated)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    log_state(env, "nativeOnSurfaceCreated");
    pthread_mutex_unlock(&lock);
}

FN(nativeOnSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) {
    pthread_mutex_lock(&lock);
    width = w;
    height = h;
    logd(env, "nativeOnSurfaceChanged: %dx%d", w, h);
    pthread_mutex_unlock(&lock);
}

/* Counts frames; logs the state on the first frame and then once every 300 frames. */
FN(nativeOnDrawFrame)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    if (frames++ % 300 == 0) log_state(env, "nativeOnDrawFrame");
    pthread_mutex_unlock(&lock);
}
