/*
 * Declares native bindings for a chat REPL and for one-shot calls. llama_repl_start takes the full
 * sampling and runtime settings plus a LlamaCppCallback. llama_repl_send_msg then sends later
 * messages as raw bytes, each with its own prefix, suffix and anti-prompt. llama_infer takes a
 * message, history and settings and returns a string in a single call. The rest cover image
 * description, init, grammar from a JSON schema and two CPU feature checks returning ints. The
 * static block loads the library on first use of the class.
 */
package com.misalio.jni;

public class LlamaCppJni {
  public interface LlamaCppCallback {
    public void sendEvent(String eventName, String msg);
  }

  /**
   * Arguments are matched by position only, so callers such as LaylaInferenceService must pass
   * them in exactly this order.
   */
  public static native void llama_repl_start(
          String log_path,
          String model_path,
          String lora_name,
          String mmproj_path,
          String sysprompt,
          String input_prefix,
          String anti_prompt,
          String input_prompt_prefix,
          String input_prompt_suffix,
          String session_file,
          String prompt_cache_file,
          String device,
          float temp,
          float dynatemp_range,
          float top_p,
          int top_k,
          float min_p,
          int n_ctx,
          int n_threads,
          int n_batch,
          boolean use_flash_attn,
          boolean no_mmap,
          String kv_cache_type_str,
          float repetition_penalty,
          float dry_multiplier,
          float dry_base,
          float dry_allowed_length,
          int repetition_penalty_range,
          int dry_penalty_range,
          float xtc_probability,
          float xtc_threshold,
          int mirostat,
          float mirostat_tau,
          float mirostat_eta,
          int grp_attn_n,
          int grp_attn_w,
          int n_gpu_layers,
          int min_response_length,
          LlamaCppCallback cb
  );

  public static native void llama_repl_send_msg(
    byte[] msg,
    int min_response_length,
    String input_prompt_prefix,
    String input_prompt_suffix,
    String anti_prompt
  );

  public static native String llama_infer(
          String modelpath,
          String msg,
          String msg_history,
          String anti_prompt,
          String input_prefix,
          String system_prompt,
          int min_response_length,
          float temperature,
          float topp,
          float min_p,
          float repetition_penalty,
          int top_k,
          int n_ctx,
          LlamaCppCallback cb
  );

  public static native String llama_describe_img(
          String prompt,
          String mmproj_path,
          String imgpath
  );

  public static native void llama_init(
    String device,
    boolean llama_debug,
    boolean cache_prompt
  );

  public static native String llama_json_schema_to_grammar(
    String jsonSchema
  );

  public static native int isCPUDotProdSupported();
  public static native int isCPUi8mmSupported();

  static {
    System.loadLibrary("llama-jni");
  }
}
