/* Stand-in for llama-jni, the llama.cpp bindings behind com.misalio.jni.LlamaCppJni: no model
 * runs here; replies are the prompt's words in reverse order. */
#include "stub_repl.h"
#include "stub_json.h"
#define STB_IMAGE_STATIC
#define STB_IMAGE_IMPLEMENTATION
#include <stb/stb_image.h>
#if defined(__aarch64__)
#include <sys/auxv.h>
#endif

static char *init_device;
static int init_debug, init_cache_prompt;

JNIEXPORT void JNICALL Java_com_misalio_jni_LlamaCppJni_llama_1repl_1start(JNIEnv *env, jclass cls,
    jstring log_path, jstring model_path, jstring lora_name, jstring mmproj_path, jstring sysprompt,
    jstring input_prefix, jstring anti_prompt, jstring input_prompt_prefix, jstring input_prompt_suffix,
    jstring session_file, jstring prompt_cache_file, jstring device, jfloat temp, jfloat dynatemp_range,
    jfloat top_p, jint top_k, jfloat min_p, jint n_ctx, jint n_threads, jint n_batch, jboolean use_flash_attn,
    jboolean no_mmap, jstring kv_cache_type_str, jfloat repetition_penalty, jfloat dry_multiplier,
    jfloat dry_base, jfloat dry_allowed_length, jint repetition_penalty_range, jint dry_penalty_range,
    jfloat xtc_probability, jfloat xtc_threshold, jint mirostat, jfloat mirostat_tau, jfloat mirostat_eta,
    jint grp_attn_n, jint grp_attn_w, jint n_gpu_layers, jint min_response_length, jobject cb) {
  char *model = jutf8(env, model_path), *sys = jutf8(env, sysprompt), err[1100];
  snprintf(err, sizeof err, "failed to load model: %s", model);
  repl_run(env, cb, model_readable(model) ? NULL : err, sys);
  free(model);
  free(sys);
}

JNIEXPORT void JNICALL Java_com_misalio_jni_LlamaCppJni_llama_1repl_1send_1msg(JNIEnv *env, jclass cls,
    jbyteArray msg, jint min_response_length, jstring input_prompt_prefix, jstring input_prompt_suffix,
    jstring anti_prompt) {
  repl_push(env, msg, NULL, 0);
}

/* The reply stops where the anti-prompt would appear, as generation does. */
JNIEXPORT jstring JNICALL Java_com_misalio_jni_LlamaCppJni_llama_1infer(JNIEnv *env, jclass cls,
    jstring modelpath, jstring msg, jstring msg_history, jstring anti_prompt, jstring input_prefix,
    jstring system_prompt, jint min_response_length, jfloat temperature, jfloat topp, jfloat min_p,
    jfloat repetition_penalty, jint top_k, jint n_ctx, jobject cb) {
  char *model = jutf8(env, modelpath), *text = jutf8(env, msg), *anti = jutf8(env, anti_prompt);
  jstring r = NULL;
  if (!model_readable(model)) jthrow(env, "failed to load model: %s", model);
  else {
    char *reply = reverse_words(text), *stop = *anti ? strstr(reply, anti) : NULL;
    if (stop) *stop = 0;
    r = jstr(env, reply);
    free(reply);
  }
  free(model);
  free(text);
  free(anti);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_misalio_jni_LlamaCppJni_llama_1describe_1img(JNIEnv *env, jclass cls,
    jstring prompt, jstring mmproj_path, jstring imgpath) {
  char *text = jutf8(env, prompt), *img = jutf8(env, imgpath);
  int w, h, c;
  unsigned char *px = stbi_load(img, &w, &h, &c, 3);
  jstring r = NULL;
  if (!px) jthrow(env, "failed to load image: %s", img);
  else {
    double sum[3] = {0};
    for (long i = 0; i < (long) w * h * 3; i++) sum[i % 3] += px[i];
    char *reply = reverse_words(text);
    sbuf b = {0};
    sb_printf(&b, "%s%s(image %dx%d, mean colour #%02x%02x%02x)", reply, *reply ? " " : "", w, h,
              (int) (sum[0] / w / h + .5), (int) (sum[1] / w / h + .5), (int) (sum[2] / w / h + .5));
    r = jstr(env, b.p);
    free(b.p);
    free(reply);
    stbi_image_free(px);
  }
  free(text);
  free(img);
  return r;
}

JNIEXPORT void JNICALL Java_com_misalio_jni_LlamaCppJni_llama_1init(JNIEnv *env, jclass cls,
    jstring device, jboolean llama_debug, jboolean cache_prompt) {
  free(init_device);
  init_device = jutf8(env, device);
  init_debug = llama_debug;
  init_cache_prompt = cache_prompt;
}

static const char *PRIMITIVES[] = {
  "space ::= [ \\t\\n]*",
  "string ::= \"\\\"\" ([^\"\\\\\\x00-\\x1F] | \"\\\\\" [\"\\\\/bfnrtu])* \"\\\"\" space",
  "integer ::= \"-\"? [0-9]+ space",
  "number ::= \"-\"? [0-9]+ (\".\" [0-9]+)? ([eE] [-+]? [0-9]+)? space",
  "boolean ::= (\"true\" | \"false\") space",
  "null ::= \"null\" space",
  "value ::= object | array | string | number | boolean | null",
  "object ::= \"{\" space (string \":\" space value (\",\" space string \":\" space value)*)? \"}\" space",
  "array ::= \"[\" space (value (\",\" space value)*)? \"]\" space",
};

/* A GBNF string literal matching the JSON text of s (a key or an enum string). */
static void gbnf_json_literal(sbuf *b, const char *s) {
  sb_add(b, "\"\\\"", 3);
  for (; *s; s++) {
    if (*s == '"' || *s == '\\') sb_add(b, "\\\\\\", 3);
    if (*s == '\n') sb_add(b, "\\\\n", 3);
    else sb_add(b, s, 1);
  }
  sb_add(b, "\\\"\"", 3);
}

/* name-key as a rule name: characters other than letters and digits become '-'. */
static void sub_name(sbuf *b, const char *name, const char *key) {
  sb_printf(b, "%s-", name);
  for (; *key; key++) sb_printf(b, "%c", isalnum((unsigned char) *key) ? *key : '-');
}

/* Appends "name ::= ..." for schema s, then the rules of its properties or items. */
static void grammar_rule(sbuf *out, jnode *s, const char *name, unsigned *used) {
  jnode *type = json_get(s, "type"), *en = json_get(s, "enum"), *props = json_get(s, "properties");
  jnode *items = json_get(s, "items");
  const char *t = type && type->t == 's' ? type->s : props ? "object" : "";
  int is_obj = !strcmp(t, "object") && props && props->t == 'o', is_arr = !strcmp(t, "array") && items;
  sb_printf(out, "%s ::= ", name);
  *used |= 1;
  if (en && en->t == 'a') {
    sb_add(out, "(", 1);
    for (jnode *e = en->kids; e; e = e->next) {
      if (e != en->kids) sb_add(out, " | ", 3);
      if (e->t == 's') gbnf_json_literal(out, e->s);
      else if (e->t == 'n') sb_printf(out, "\"%g\"", e->num);
      else sb_printf(out, "\"%s\"", e->t == 'b' ? (e->num ? "true" : "false") : "null");
    }
    sb_add(out, ") space", 7);
  } else if (is_obj) {
    sb_add(out, "\"{\" space", 9);
    for (jnode *p = props->kids; p; p = p->next) {
      sb_add(out, p == props->kids ? " " : " \",\" space ", p == props->kids ? 1 : 11);
      gbnf_json_literal(out, p->key);
      sb_add(out, " space \":\" space ", 17);
      sub_name(out, name, p->key);
    }
    sb_add(out, " \"}\" space", 10);
  } else if (is_arr) {
    sb_printf(out, "\"[\" space (%s-item (\",\" space %s-item)*)? \"]\" space", name, name);
  } else {
    const char *prims[] = {"string", "integer", "number", "boolean", "null", "object", "array"};
    int i = 0;
    while (i < 7 && strcmp(t, prims[i])) i++;
    sb_printf(out, "%s", i < 7 ? prims[i] : "value");
    *used |= i < 5 ? 2u << i : 0x1FE; /* object, array and value need every rule */
  }
  sb_add(out, "\n", 1);
  for (jnode *p = is_obj ? props->kids : NULL; p; p = p->next) {
    sbuf sub = {0};
    sub_name(&sub, name, p->key);
    grammar_rule(out, p, sub.p, used);
    free(sub.p);
  }
  if (is_arr) {
    sbuf sub = {0};
    sb_printf(&sub, "%s-item", name);
    grammar_rule(out, items, sub.p, used);
    free(sub.p);
  }
}

JNIEXPORT jstring JNICALL Java_com_misalio_jni_LlamaCppJni_llama_1json_1schema_1to_1grammar(JNIEnv *env,
    jclass cls, jstring jsonSchema) {
  char *text = jutf8(env, jsonSchema);
  jnode *schema = json_parse(text);
  free(text);
  if (!schema) { jthrow(env, "invalid JSON schema"); return NULL; }
  sbuf out = {0};
  unsigned used = 0;
  grammar_rule(&out, schema, "root", &used);
  for (int i = 0; i < 9; i++)
    if (used >> i & 1) sb_printf(&out, "%s\n", PRIMITIVES[i]);
  json_free(schema);
  jstring r = jstr(env, out.p);
  free(out.p);
  return r;
}

/* Arm: the dotprod / i8mm features. x86: their analogues, AVX-VNNI or AVX512-VNNI (int8 dot
 * products) and AMX-INT8 (int8 matrix multiply). */
JNIEXPORT jint JNICALL Java_com_misalio_jni_LlamaCppJni_isCPUDotProdSupported(JNIEnv *env, jclass cls) {
#if defined(__x86_64__) || defined(__i386__)
  return __builtin_cpu_supports("avxvnni") || __builtin_cpu_supports("avx512vnni");
#elif defined(__aarch64__)
  return (getauxval(AT_HWCAP) & (1UL << 20)) != 0; /* HWCAP_ASIMDDP */
#else
  return 0;
#endif
}

JNIEXPORT jint JNICALL Java_com_misalio_jni_LlamaCppJni_isCPUi8mmSupported(JNIEnv *env, jclass cls) {
#if defined(__x86_64__) || defined(__i386__)
  return __builtin_cpu_supports("amx-int8") != 0;
#elif defined(__aarch64__)
  return (getauxval(AT_HWCAP2) & (1UL << 13)) != 0; /* HWCAP2_I8MM */
#else
  return 0;
#endif
}
