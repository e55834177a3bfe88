/* Stand-in for utils-jni, the image and Python helpers behind com.misalio.jni.UtilsJni: images are
 * decoded and written with stb, PNG chunks are edited directly, scripts run with python3. */
#include <spawn.h>
#include <stdint.h>
#include <sys/wait.h>
#include <unistd.h>
#include "stub_util.h"
#define STB_IMAGE_STATIC
#define STB_IMAGE_IMPLEMENTATION
#include <stb/stb_image.h>
#define STB_IMAGE_WRITE_STATIC
#define STB_IMAGE_WRITE_IMPLEMENTATION
#include <stb/stb_image_write.h>

extern char **environ;

JNIEXPORT void JNICALL Java_com_misalio_jni_UtilsJni_convert_1to_1png(JNIEnv *env, jclass cls,
    jstring inputFileString, jstring outputFileString) {
  char *in = jutf8(env, inputFileString), *out = jutf8(env, outputFileString);
  int w, h, c;
  unsigned char *px = stbi_load(in, &w, &h, &c, 0);
  if (!px) jthrow(env, "cannot decode image %s: %s", in, stbi_failure_reason());
  else if (!stbi_write_png(out, w, h, c, px, w * c)) jthrow(env, "cannot write %s", out);
  stbi_image_free(px);
  free(in);
  free(out);
}

static uint32_t crc32_png(const unsigned char *p, size_t n) {
  uint32_t c = 0xFFFFFFFFu;
  while (n--) {
    c ^= *p++;
    for (int k = 0; k < 8; k++) c = c >> 1 ^ (0xEDB88320u & -(c & 1));
  }
  return ~c;
}

static uint32_t be32(const unsigned char *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

static void put_be32(sbuf *b, uint32_t v) {
  unsigned char x[4] = {v >> 24, v >> 16, v >> 8, v};
  sb_add(b, (char *) x, 4);
}

static void put_text_chunk(sbuf *b, const char *key, const char *value) {
  size_t kn = strlen(key), vn = strlen(value);
  put_be32(b, kn + 1 + vn);
  size_t at = b->n;
  sb_add(b, "tEXt", 4);
  sb_add(b, key, kn + 1);
  sb_add(b, value, vn);
  put_be32(b, crc32_png((unsigned char *) b->p + at, b->n - at));
}

/* Copies the PNG with the tEXt chunk of text_key set to text_value: an existing one is replaced
 * in place (others of that key dropped), else the chunk goes just before IEND. */
JNIEXPORT void JNICALL Java_com_misalio_jni_UtilsJni_modify_1png_1text_1chunk(JNIEnv *env, jclass cls,
    jstring filePath, jstring text_key, jstring text_value, jstring dstFilePath) {
  char *path = jutf8(env, filePath), *key = jutf8(env, text_key), *value = jutf8(env, text_value);
  char *dst = jutf8(env, dstFilePath);
  size_t n = 0, kn = strlen(key);
  unsigned char *png = (unsigned char *) read_file(path, &n);
  sbuf out = {0};
  int done = 0;
  if (!png || n < 8 || memcmp(png, "\x89PNG\r\n\x1a\n", 8)) { jthrow(env, "not a PNG file: %s", path); goto end; }
  sb_add(&out, (char *) png, 8);
  for (size_t at = 8; at + 12 <= n;) {
    size_t len = be32(png + at);
    if (len > n - at - 12) { jthrow(env, "truncated PNG chunk in %s", path); goto end; }
    const char *type = (char *) png + at + 4;
    int same = !memcmp(type, "tEXt", 4) && len > kn && !memcmp(png + at + 8, key, kn + 1);
    if ((same || !memcmp(type, "IEND", 4)) && !done) { put_text_chunk(&out, key, value); done = 1; }
    if (!same) sb_add(&out, (char *) png + at, len + 12);
    if (!memcmp(type, "IEND", 4)) break;
    at += len + 12;
  }
  if (!done) { jthrow(env, "PNG without IEND: %s", path); goto end; }
  FILE *f = fopen(dst, "wb");
  if (!f || fwrite(out.p, 1, out.n, f) != out.n) jthrow(env, "cannot write %s", dst);
  if (f && fclose(f)) jthrow(env, "cannot write %s", dst);
end:
  free(out.p);
  free(png);
  free(path);
  free(key);
  free(value);
  free(dst);
}

/* Runs `python3 scriptPath` and returns what it printed; a failing script throws. */
JNIEXPORT jstring JNICALL Java_com_misalio_jni_UtilsJni_execPython(JNIEnv *env, jclass cls, jstring scriptPath) {
  char *script = jutf8(env, scriptPath);
  int fds[2], status = -1;
  pid_t pid;
  posix_spawn_file_actions_t fa;
  sbuf out = {0};
  jstring r = NULL;
  if (access(script, R_OK) != 0) { jthrow(env, "script not found: %s", script); goto end; }
  if (pipe(fds)) { jthrow(env, "pipe failed"); goto end; }
  posix_spawn_file_actions_init(&fa);
  posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
  posix_spawn_file_actions_addclose(&fa, fds[0]);
  posix_spawn_file_actions_addclose(&fa, fds[1]);
  char *argv[] = {"python3", script, NULL};
  int err = posix_spawnp(&pid, "python3", &fa, NULL, argv, environ);
  posix_spawn_file_actions_destroy(&fa);
  close(fds[1]);
  char buf[4096];
  ssize_t k;
  while (!err && (k = read(fds[0], buf, sizeof buf)) > 0) sb_add(&out, buf, k);
  close(fds[0]);
  if (err) jthrow(env, "cannot run python3: %s", strerror(err));
  else if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status) || WEXITSTATUS(status))
    jthrow(env, "python3 %s failed with status %d", script, WIFEXITED(status) ? WEXITSTATUS(status) : -1);
  else r = jstr(env, out.p ? out.p : "");
end:
  free(out.p);
  free(script);
  return r;
}
