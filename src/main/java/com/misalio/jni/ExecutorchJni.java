/*
 * Declares two native REPL entry points. Start takes model, tokenizer, prompt, session and thread
 * settings plus a ReplCallback that receives named events. Send passes a message as raw bytes. The
 * library loads when the class is first used.
 */
package com.misalio.jni;

public class ExecutorchJni {
  public interface ReplCallback {
    public void sendEvent(String eventName, String msg);
  }

  public static native void executorch_repl_start(
          String model_path,
          String tokenizer_path,
          String system_prompt,
          String session_file,
          int n_threads,
          ReplCallback replCallback
  );

  public static native void executorch_repl_send_msg(
          byte[] msg,
          int max_response_length,
          String input_prefix,
          String input_suffix,
          String anti_prompt
  );

  static {
    System.loadLibrary("executorch-jni");
  }
}
