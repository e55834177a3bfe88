/* Stand-in for ctranslate2-jni, the CTranslate2 bindings behind com.misalio.jni.CTranslate2Jni:
 * no model runs; results are plain text transforms. A model is "loaded" on first use (its path must
 * exist) and kept until release_model. */
#include <ctype.h>
#include <pthread.h>
#include "stub_util.h"

typedef struct model { struct model *next; char *path; } model;
static model *loaded;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* Returns the model path (free() it), or NULL with a Java exception pending. */
static char *load_model(JNIEnv *env, jstring model_path) {
  char *path = jutf8(env, model_path);
  struct stat st;
  if (stat(path, &st) != 0) {
    jthrow(env, "model not found: %s", path);
    free(path);
    return NULL;
  }
  pthread_mutex_lock(&mu);
  model *m = loaded;
  while (m && strcmp(m->path, path)) m = m->next;
  if (!m) {
    m = calloc(1, sizeof *m);
    m->path = strdup(path);
    m->next = loaded;
    loaded = m;
  }
  pthread_mutex_unlock(&mu);
  return path;
}

/* Each ASCII letter moved `shift` places around the alphabet; other bytes kept. */
static char *shift_letters(const char *s, int shift) {
  char *r = strdup(s);
  for (char *p = r; *p; p++) {
    if (isupper((unsigned char) *p)) *p = 'A' + (*p - 'A' + shift) % 26;
    else if (islower((unsigned char) *p)) *p = 'a' + (*p - 'a' + shift) % 26;
  }
  return r;
}

static int lang_code(const char *lang) {
  int h = 0;
  for (; *lang; lang++) h = (h * 31 + (unsigned char) *lang) % 26;
  return h;
}

static jstring result(JNIEnv *env, char *path, char *text, char *out) {
  jstring r = jstr(env, out);
  free(path);
  free(text);
  free(out);
  return r;
}

/* Opus-MT: each word's letters in reverse order (UTF-8 sequences kept whole). */
JNIEXPORT jstring JNICALL Java_com_misalio_jni_CTranslate2Jni_translate_1opusmt(JNIEnv *env, jclass cls,
    jstring model_path, jstring text) {
  char *path = load_model(env, model_path);
  if (!path) return NULL;
  char *s = jutf8(env, text), *r = strdup(s);
  for (size_t i = 0, n = strlen(s); i < n;) {
    size_t j = i;
    while (j < n && !isspace((unsigned char) s[j])) j++;
    for (size_t k = i, o = j; k < j;) {
      size_t len = 1;
      while (k + len < j && ((unsigned char) s[k + len] & 0xC0) == 0x80) len++;
      o -= len;
      memcpy(r + o, s + k, len);
      k += len;
    }
    i = j < n ? j + 1 : j;
  }
  return result(env, path, s, r);
}

/* M2M-100: letters shifted by the distance between the two languages' codes, so translating
 * back to the source language restores the text and source == target leaves it as it is. */
JNIEXPORT jstring JNICALL Java_com_misalio_jni_CTranslate2Jni_translate_1m2m100(JNIEnv *env, jclass cls,
    jstring model_path, jstring text, jstring source_lang, jstring target_lang) {
  char *path = load_model(env, model_path);
  if (!path) return NULL;
  char *src = jutf8(env, source_lang), *tgt = jutf8(env, target_lang), *s = jutf8(env, text);
  int shift = (lang_code(tgt) - lang_code(src) + 26) % 26;
  free(src);
  free(tgt);
  return result(env, path, s, shift_letters(s, shift));
}

/* BART: the text's first sentence, spaces collapsed. */
JNIEXPORT jstring JNICALL Java_com_misalio_jni_CTranslate2Jni_summarise_1bart(JNIEnv *env, jclass cls,
    jstring model_path, jstring text) {
  char *path = load_model(env, model_path);
  if (!path) return NULL;
  char *s = jutf8(env, text), *r = malloc(strlen(s) + 1), *o = r;
  for (char *p = s; *p; p++) {
    if (isspace((unsigned char) *p)) {
      if (o > r && o[-1] != ' ') *o++ = ' ';
      continue;
    }
    *o++ = *p;
    if (strchr(".!?", *p) && (!p[1] || isspace((unsigned char) p[1]))) break;
  }
  while (o > r && o[-1] == ' ') o--;
  *o = 0;
  return result(env, path, s, r);
}

/* XLM-RoBERTa language identification, plainly: the ISO 15924 code of the script most of the
 * text's letters are written in. */
JNIEXPORT jstring JNICALL Java_com_misalio_jni_CTranslate2Jni_classify_1xlmroberta(JNIEnv *env, jclass cls,
    jstring model_path, jstring text) {
  static const struct { unsigned lo, hi; const char *code; } scripts[] = {
    {'A', 0x24F, "Latn"}, {0x370, 0x3FF, "Grek"}, {0x400, 0x4FF, "Cyrl"}, {0x590, 0x5FF, "Hebr"},
    {0x600, 0x6FF, "Arab"}, {0x900, 0x97F, "Deva"}, {0xE00, 0xE7F, "Thai"}, {0x3040, 0x30FF, "Jpan"},
    {0x4E00, 0x9FFF, "Hani"}, {0xAC00, 0xD7AF, "Hang"},
  };
  enum { N = sizeof scripts / sizeof scripts[0] };
  char *path = load_model(env, model_path);
  if (!path) return NULL;
  char *s = jutf8(env, text);
  int count[N] = {0}, best = 0;
  for (unsigned char *p = (unsigned char *) s; *p;) {
    unsigned cp = *p++;
    if (cp >= 0xC0) {
      int extra = cp < 0xE0 ? 1 : cp < 0xF0 ? 2 : 3;
      cp &= 0x3F >> extra;
      while (extra-- && (*p & 0xC0) == 0x80) cp = cp << 6 | (*p++ & 0x3F);
    }
    for (int i = 0; i < N; i++)
      if (cp >= scripts[i].lo && cp <= scripts[i].hi && (i || cp >= 0xC0 || isalpha(cp))) count[i]++;
  }
  for (int i = 1; i < N; i++)
    if (count[i] > count[best]) best = i;
  return result(env, path, s, strdup(count[best] ? scripts[best].code : "Zyyy"));
}

JNIEXPORT void JNICALL Java_com_misalio_jni_CTranslate2Jni_release_1model(JNIEnv *env, jclass cls,
    jstring model_path) {
  char *path = jutf8(env, model_path);
  pthread_mutex_lock(&mu);
  for (model **m = &loaded; *m; m = &(*m)->next)
    if (!strcmp((*m)->path, path)) {
      model *gone = *m;
      *m = gone->next;
      free(gone->path);
      free(gone);
      break;
    }
  pthread_mutex_unlock(&mu);
  free(path);
}
