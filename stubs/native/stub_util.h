/* Helpers shared by the JNI stand-ins: standard UTF-8 strings across JNI, Java exceptions,
 * a growable string buffer and whole-file reads. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { char *p; size_t n, cap; } sbuf;

static inline void sb_add(sbuf *b, const char *s, size_t n) {
  if (b->n + n + 1 > b->cap) {
    b->cap = (b->n + n + 1) * 2;
    b->p = realloc(b->p, b->cap);
  }
  memcpy(b->p + b->n, s, n);
  b->n += n;
  b->p[b->n] = 0;
}

static inline void sb_printf(sbuf *b, const char *fmt, ...) {
  char tmp[4096];
  va_list ap;
  va_start(ap, fmt);
  int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
  va_end(ap);
  sb_add(b, tmp, n < (int) sizeof tmp ? (size_t) n : sizeof tmp - 1);
}

static inline void jthrow(JNIEnv *env, const char *fmt, ...) {
  char msg[1024];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), msg);
}

static inline char *jbytes_utf8(JNIEnv *env, jbyteArray a) {
  jsize n = (*env)->GetArrayLength(env, a);
  char *r = malloc(n + 1);
  (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) r);
  r[n] = 0;
  return r;
}

/* Java String -> malloc'd standard UTF-8 ("" for null); free() it. */
static inline char *jutf8(JNIEnv *env, jstring s) {
  if (!s) return strdup("");
  jclass sc = (*env)->FindClass(env, "java/lang/String");
  jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
  jstring cs = (*env)->NewStringUTF(env, "UTF-8");
  jbyteArray a = (*env)->CallObjectMethod(env, s, gb, cs);
  char *r = (*env)->ExceptionCheck(env) ? strdup("") : jbytes_utf8(env, a);
  (*env)->DeleteLocalRef(env, a);
  (*env)->DeleteLocalRef(env, cs);
  (*env)->DeleteLocalRef(env, sc);
  return r;
}

/* Standard UTF-8 -> new Java String (a local reference). */
static inline jstring jstr(JNIEnv *env, const char *s) {
  size_t n = strlen(s);
  jclass sc = (*env)->FindClass(env, "java/lang/String");
  jmethodID init = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
  jbyteArray a = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
  jstring cs = (*env)->NewStringUTF(env, "UTF-8");
  jstring r = (*env)->NewObject(env, sc, init, a, cs);
  (*env)->DeleteLocalRef(env, a);
  (*env)->DeleteLocalRef(env, cs);
  (*env)->DeleteLocalRef(env, sc);
  return r;
}

/* Whole file into a malloc'd buffer (NUL-terminated); NULL if it can't be read. */
static inline char *read_file(const char *path, size_t *len) {
  FILE *f = fopen(path, "rb");
  if (!f) return NULL;
  sbuf b = {0};
  char tmp[65536];
  size_t n;
  while ((n = fread(tmp, 1, sizeof tmp, f)) > 0) sb_add(&b, tmp, n);
  int bad = ferror(f);
  fclose(f);
  if (bad) { free(b.p); return NULL; }
  if (!b.p) b.p = calloc(1, 1);
  if (len) *len = b.n;
  return b.p;
}

static inline int is_dir(const char *path) {
  struct stat st;
  return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}
