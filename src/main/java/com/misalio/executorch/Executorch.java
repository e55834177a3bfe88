/*
 * Exposes a native REPL to React Native JavaScript. repl_start runs the native start call on a new
 * max-priority thread and passes this module as its ReplCallback. repl_send_msg forwards each user
 * message to the same native side. Events from native code come back through sendEvent, which
 * re-emits them to JavaScript through the device event emitter.
 */
package com.misalio.executorch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.misalio.jni.ExecutorchJni;

import java.nio.charset.StandardCharsets;

public class Executorch extends ReactContextBaseJavaModule implements ExecutorchJni.ReplCallback {
    /**
     * Running tally of JavaScript subscriptions, raised by one in addListener and lowered by the
     * given count in removeListeners.
     */
    private int listenerCount = 0;

    public Executorch(ReactApplicationContext reactContext) {
      super(reactContext);
    }

    @Override
    public String getName() {
      // JavaScript finds this module under this name in NativeModules.
      return "Executorch";
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
        listenerCount += 1;
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
        listenerCount -= count;
    }

    /**
     * Native code calls this for each event it raises. eventName must be non-null, since equals is
     * called on it. For REPL_MSG the literal assistant tag is stripped everywhere in the text, so
     * "<|assistant|>Hi" reaches JavaScript as "Hi". Other events pass through unchanged.
     */
    @Override
    public void sendEvent(String eventName, String msg) {
        ReactContext reactContext = getReactApplicationContext();
        if (eventName.equals("REPL_MSG")) {
            msg = msg.replace("<|assistant|>", "");
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, msg);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getStringExtra("eventName");
            String msg = intent.getStringExtra("msg");
            sendEvent(eventName, msg);
        }
    };

    @ReactMethod
    public void repl_start(
        String model_path,
        String tokenizer_path,
        String sysprompt,
        String session_file,
        int n_threads,
        Promise promise
    ){
        // The native start runs on its own thread, so this React method returns at once.
        Thread t = new Thread(() -> {
            ExecutorchJni.executorch_repl_start(
                model_path,
                tokenizer_path,
                sysprompt,
                session_file,
                n_threads,
                this
            );
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        // Resolves right after the thread starts, without waiting for the native call or its
        // outcome.
        promise.resolve(null);
    }

    @ReactMethod
    public void repl_send_msg(
        String msg,
        int max_response_length,
        String input_prefix,
        String input_suffix,
        String anti_prompt
    ) {
        // The message is encoded to UTF-8 bytes before it crosses into native code, and nothing is
        // returned to JavaScript.
        ExecutorchJni.executorch_repl_send_msg(
            msg.getBytes(StandardCharsets.UTF_8),
            max_response_length,
            input_prefix,
            input_suffix,
            anti_prompt
        );
    }
}
