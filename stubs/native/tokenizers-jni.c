/* Stand-in for tokenizers-jni, the tokenizers behind com.misalio.tokenizers.Tokenizers: no
 * vocabulary is read; each word becomes one id per piece of up to four characters, hashed into
 * the model's vocabulary range, between the model's own start and end ids. */
#include <ctype.h>
#include "stub_util.h"

typedef struct { int start, end, first, vocab, lower; } spec;

static jintArray tokenize(JNIEnv *env, jstring sample, jstring modelPath, spec sp) {
  char *path = jutf8(env, modelPath);
  struct stat st;
  if (stat(path, &st) != 0) {
    jthrow(env, "tokenizer model not found: %s", path);
    free(path);
    return NULL;
  }
  free(path);
  char *s = jutf8(env, sample);
  size_t n = strlen(s), count = 0;
  jint *ids = malloc((n + 2) * sizeof *ids);
  if (sp.start >= 0) ids[count++] = sp.start;
  for (size_t i = 0; i < n;) {
    if (isspace((unsigned char) s[i])) { i++; continue; }
    unsigned h = 2166136261u; /* FNV-1a over the piece */
    for (int chars = 0; i < n && !isspace((unsigned char) s[i]) && chars < 4; chars++) {
      do h = (h ^ (unsigned char) (sp.lower ? tolower((unsigned char) s[i]) : s[i])) * 16777619u;
      while (++i < n && ((unsigned char) s[i] & 0xC0) == 0x80);
    }
    ids[count++] = sp.first + h % (unsigned) (sp.vocab - sp.first);
  }
  if (sp.end >= 0) ids[count++] = sp.end;
  jintArray r = (*env)->NewIntArray(env, count);
  (*env)->SetIntArrayRegion(env, r, 0, count, ids);
  free(ids);
  free(s);
  return r;
}

/* XLM-R vocabulary: <s> 0, </s> 2. */
JNIEXPORT jintArray JNICALL Java_com_misalio_tokenizers_Tokenizers_tkn_1tokenize_1bgem3(JNIEnv *env,
    jobject self, jstring sample, jstring modelPath) {
  return tokenize(env, sample, modelPath, (spec) {0, 2, 5, 250002, 0});
}

/* Uncased BERT vocabulary: [CLS] 101, [SEP] 102. */
JNIEXPORT jintArray JNICALL Java_com_misalio_tokenizers_Tokenizers_tkn_1tokenize_1bgesmallen(JNIEnv *env,
    jobject self, jstring sample, jstring modelPath) {
  return tokenize(env, sample, modelPath, (spec) {101, 102, 999, 30522, 1});
}

/* SentencePiece: no start id, </s> 1 at the end. */
JNIEXPORT jintArray JNICALL Java_com_misalio_tokenizers_Tokenizers_tkn_1tokenize_1sentencepiece(JNIEnv *env,
    jobject self, jstring sample, jstring modelPath) {
  return tokenize(env, sample, modelPath, (spec) {-1, 1, 3, 32000, 0});
}

/* RoBERTa vocabulary: <s> 0, </s> 2. */
JNIEXPORT jintArray JNICALL Java_com_misalio_tokenizers_Tokenizers_tkn_1tokenize_1roberta(JNIEnv *env,
    jobject self, jstring sample, jstring modelPath) {
  return tokenize(env, sample, modelPath, (spec) {0, 2, 4, 50265, 0});
}
