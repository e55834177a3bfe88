/* Stand-in for sd-jni, the Stable Diffusion engine behind com.misalio.jni.SDJni: no network runs.
 * sd "denoises" seeded noise toward a pattern drawn from the prompt, one pass per step; upscale
 * enlarges an image 2x; safetensor2mnn rewrites a safetensors file's tensors; sd_qnn_get_socs
 * lists the Hexagon versions of the QNN HTP libraries in a folder. */
#include <dirent.h>
#include <libgen.h>
#include <math.h>
#include <stdint.h>
#include <time.h>
#include "stub_util.h"
#include "stub_json.h"
#define STB_IMAGE_STATIC
#define STB_IMAGE_IMPLEMENTATION
#include <stb/stb_image.h>
#define STB_IMAGE_WRITE_STATIC
#define STB_IMAGE_WRITE_IMPLEMENTATION
#include <stb/stb_image_write.h>

enum { SIZE = 512 };

static uint32_t fnv(const char *s) {
  uint32_t h = 2166136261u;
  while (*s) h = (h ^ (unsigned char) *s++) * 16777619u;
  return h;
}

static uint32_t xorshift(uint32_t *s) {
  *s ^= *s << 13;
  *s ^= *s >> 17;
  *s ^= *s << 5;
  return *s;
}

/* Writes a SIZE x SIZE PNG to append_to_save_name (the caller passes the whole output path). */
JNIEXPORT void JNICALL Java_com_misalio_jni_SDJni_sd(JNIEnv *env, jclass cls, jint backend_type,
    jstring model_dir, jstring prompt, jstring negative_prompt, jint steps, jint n_threads, jfloat cfg,
    jint seed, jstring append_to_save_name, jobject cb) {
  char *dir = jutf8(env, model_dir), *text = jutf8(env, prompt), *out = jutf8(env, append_to_save_name);
  float *img = NULL;
  unsigned char *px = NULL;
  if (!is_dir(dir)) { jthrow(env, "model folder not found: %s", dir); goto end; }
  uint32_t h = fnv(text), rng = (uint32_t) seed * 2654435761u ^ h;
  if (!rng) rng = 1;
  float color[3][3], freq[3], phase[3];
  for (int i = 0; i < 3; i++) {
    for (int c = 0; c < 3; c++) color[i][c] = (h >> (i * 9 + c * 3) & 7) / 7.0f;
    freq[i] = (1 + (h >> (i * 5 + 3) & 15)) * 0.004f;
    phase[i] = xorshift(&rng) % 6283 / 1000.0f;
  }
  img = malloc(sizeof(float) * SIZE * SIZE * 3);
  px = malloc(SIZE * SIZE * 3);
  for (int i = 0; i < SIZE * SIZE * 3; i++) img[i] = xorshift(&rng) % 256 / 255.0f;
  jmethodID on_progress = cb ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onProgress", "(IIF)V") : NULL;
  for (int step = 0; step < steps; step++) {
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    for (int y = 0; y < SIZE; y++)
      for (int x = 0; x < SIZE; x++) {
        float w0 = 0.5f + 0.5f * sinf(x * freq[0] + phase[0]), w1 = 0.5f + 0.5f * sinf(y * freq[1] + phase[1]);
        float w2 = 0.5f + 0.5f * sinf((x + y) * freq[2] + phase[2]), sum = w0 + w1 + w2 + 1e-6f;
        for (int c = 0; c < 3; c++) {
          float target = (w0 * color[0][c] + w1 * color[1][c] + w2 * color[2][c]) / sum;
          float *v = &img[(y * SIZE + x) * 3 + c];
          *v += (target - *v) * 0.5f;
        }
      }
    clock_gettime(CLOCK_MONOTONIC, &t1);
    if (on_progress) {
      float ms = (t1.tv_sec - t0.tv_sec) * 1e3f + (t1.tv_nsec - t0.tv_nsec) / 1e6f;
      (*env)->CallVoidMethod(env, cb, on_progress, step + 1, steps, ms);
      if ((*env)->ExceptionCheck(env)) goto end;
    }
  }
  for (int i = 0; i < SIZE * SIZE * 3; i++) px[i] = (unsigned char) lrintf(img[i] * 255);
  if (!stbi_write_png(out, SIZE, SIZE, 3, px, SIZE * 3)) jthrow(env, "cannot write %s", out);
end:
  free(img);
  free(px);
  free(dir);
  free(text);
  free(out);
}

/* Nearest-neighbour 2x of image_path into result_path; the model file must exist. */
JNIEXPORT void JNICALL Java_com_misalio_jni_SDJni_upscale(JNIEnv *env, jclass cls, jstring package_name,
    jstring model_path, jstring image_path, jstring result_path) {
  char *model = jutf8(env, model_path), *in = jutf8(env, image_path), *out = jutf8(env, result_path);
  int w, h, c;
  unsigned char *px = NULL, *big = NULL;
  struct stat st;
  if (stat(model, &st) != 0) { jthrow(env, "upscaler model not found: %s", model); goto end; }
  if (!(px = stbi_load(in, &w, &h, &c, 0))) { jthrow(env, "cannot decode image %s", in); goto end; }
  big = malloc((size_t) w * h * c * 4);
  for (int y = 0; y < h * 2; y++)
    for (int x = 0; x < w * 2; x++) memcpy(big + ((size_t) y * w * 2 + x) * c, px + ((size_t) (y / 2) * w + x / 2) * c, c);
  if (!stbi_write_png(out, w * 2, h * 2, c, big, w * 2 * c)) jthrow(env, "cannot write %s", out);
end:
  stbi_image_free(px);
  free(big);
  free(model);
  free(in);
  free(out);
}

/* Reads the safetensors file at model_path and writes <dst_path>/<name>.mnn: for each tensor a
 * line "name dtype shape bytes" followed by its raw data. */
JNIEXPORT void JNICALL Java_com_misalio_jni_SDJni_safetensor2mnn(JNIEnv *env, jclass cls, jstring model_path,
    jstring dst_path) {
  char *path = jutf8(env, model_path), *dst = jutf8(env, dst_path);
  size_t n = 0;
  char *data = read_file(path, &n), *json = NULL;
  jnode *head = NULL;
  sbuf out = {0};
  uint64_t hn = 0;
  for (int i = 7; data && n >= 8 && i >= 0; i--) hn = hn << 8 | (unsigned char) data[i];
  if (!data || n < 8 || hn > n - 8) { jthrow(env, "not a safetensors file: %s", path); goto end; }
  json = strndup(data + 8, hn);
  if (!(head = json_parse(json)) || head->t != 'o') { jthrow(env, "bad safetensors header: %s", path); goto end; }
  for (jnode *t = head->kids; t; t = t->next) {
    jnode *dtype = json_get(t, "dtype"), *shape = json_get(t, "shape"), *offs = json_get(t, "data_offsets");
    if (!strcmp(t->key, "__metadata__")) continue;
    double b = offs && offs->t == 'a' && offs->kids && offs->kids->next ? offs->kids->num : -1;
    double e = b >= 0 ? offs->kids->next->num : -1;
    if (!dtype || dtype->t != 's' || !shape || shape->t != 'a' || b < 0 || e < b || e > n - 8 - hn) {
      jthrow(env, "bad tensor %s in %s", t->key, path);
      goto end;
    }
    sb_printf(&out, "%s %s ", t->key, dtype->s);
    for (jnode *d = shape->kids; d; d = d->next) sb_printf(&out, d == shape->kids ? "%.0f" : "x%.0f", d->num);
    sb_printf(&out, " %.0f\n", e - b);
    sb_add(&out, data + 8 + hn + (size_t) b, (size_t) (e - b));
  }
  mkdir(dst, 0755);
  char *name = basename(path), *dot = strrchr(name, '.');
  if (dot) *dot = 0;
  sbuf file = {0};
  sb_printf(&file, "%s/%s.mnn", dst, name);
  FILE *f = fopen(file.p, "wb");
  if (!f || fwrite(out.p ? out.p : "", 1, out.n, f) != out.n) jthrow(env, "cannot write %s", file.p);
  if (f && fclose(f)) jthrow(env, "cannot write %s", file.p);
  free(file.p);
end:
  json_free(head);
  free(json);
  free(data);
  free(out.p);
  free(path);
  free(dst);
}

/* The Hexagon versions (e.g. "V73") of the libQnnHtpV<NN>Skel.so files beside destpath (a
 * folder, or a file in it), in name order. */
JNIEXPORT jobjectArray JNICALL Java_com_misalio_jni_SDJni_sd_1qnn_1get_1socs(JNIEnv *env, jclass cls,
    jstring destpath) {
  char *path = jutf8(env, destpath), *tmp = strdup(path), *dir = is_dir(path) ? path : dirname(tmp);
  struct dirent **list = NULL;
  struct stat st;
  int n = stat(path, &st) == 0 ? scandir(dir, &list, NULL, alphasort) : -1;
  jobjectArray r = NULL;
  if (n < 0) jthrow(env, "not found: %s", path);
  else {
    char found[64][16];
    int count = 0;
    for (int i = 0; i < n; i++) {
      unsigned v;
      int end = 0;
      if (count < 64 && sscanf(list[i]->d_name, "libQnnHtpV%uSkel.so%n", &v, &end) == 1 && end &&
          !list[i]->d_name[end])
        snprintf(found[count++], 16, "V%u", v);
      free(list[i]);
    }
    r = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, r, i, (*env)->NewStringUTF(env, found[i]));
  }
  free(list);
  free(path);
  free(tmp);
  return r;
}
