/* Stand-in for executorch-jni, the ExecuTorch LLM runner behind com.misalio.jni.ExecutorchJni:
 * no model runs; the REPL answers with the message's words in reverse order. Like the runner,
 * whose output echoes the prompt's tail, each answer starts with the message's input suffix
 * (e.g. the "<|assistant|>" header). */
#include "stub_repl.h"

JNIEXPORT void JNICALL Java_com_misalio_jni_ExecutorchJni_executorch_1repl_1start(JNIEnv *env, jclass cls,
    jstring model_path, jstring tokenizer_path, jstring system_prompt, jstring session_file, jint n_threads,
    jobject replCallback) {
  char *model = jutf8(env, model_path), *tok = jutf8(env, tokenizer_path), *sys = jutf8(env, system_prompt);
  char err[2100] = "";
  if (!model_readable(model)) snprintf(err, sizeof err, "failed to load model: %s", model);
  else if (!model_readable(tok)) snprintf(err, sizeof err, "failed to load tokenizer: %s", tok);
  repl_run(env, replCallback, *err ? err : NULL, sys);
  free(model);
  free(tok);
  free(sys);
}

/* The answer holds at most max_response_length words when that is positive. */
JNIEXPORT void JNICALL Java_com_misalio_jni_ExecutorchJni_executorch_1repl_1send_1msg(JNIEnv *env, jclass cls,
    jbyteArray msg, jint max_response_length, jstring input_prefix, jstring input_suffix, jstring anti_prompt) {
  char *suffix = jutf8(env, input_suffix);
  repl_push(env, msg, suffix, max_response_length);
  free(suffix);
}
