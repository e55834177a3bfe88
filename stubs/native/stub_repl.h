/* The REPL shared by the llama.cpp and ExecuTorch stand-ins: a blocking loop that answers each
 * message queued from other Java threads with the message's words in reverse order. */
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <time.h>
#include <unistd.h>
#include "stub_util.h"

typedef struct qmsg { struct qmsg *next; char *text, *echo; int max_words; } qmsg;
static pthread_mutex_t q_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t q_cv = PTHREAD_COND_INITIALIZER;
static qmsg *q_head, *q_tail;
static long q_session; /* bumped by each start: the newest loop owns the queue, older ones return */

/* A path, or the number of an open descriptor (callers pass that for content:// URIs). */
static inline int model_readable(const char *path) {
  char c;
  if (*path && strspn(path, "0123456789") == strlen(path)) return pread(atoi(path), &c, 1, 0) == 1;
  int fd = open(path, O_RDONLY);
  if (fd < 0) return 0;
  int ok = read(fd, &c, 1) == 1;
  close(fd);
  return ok;
}

static inline int count_words(const char *s) {
  int n = 0;
  for (const char *p = s; *p; p++)
    if (!strchr(" \t\n\r", *p) && (p == s || strchr(" \t\n\r", p[-1]))) n++;
  return n;
}

/* The words of s in reverse order, one space between them; free() it. */
static inline char *reverse_words(const char *s) {
  sbuf b = {0};
  sb_add(&b, "", 0);
  for (const char *end = s + strlen(s); end > s;) {
    while (end > s && strchr(" \t\n\r", end[-1])) end--;
    const char *start = end;
    while (start > s && !strchr(" \t\n\r", start[-1])) start--;
    if (start == end) break;
    if (b.n) sb_add(&b, " ", 1);
    sb_add(&b, start, end - start);
    end = start;
  }
  return b.p;
}

static inline void send_event(JNIEnv *env, jobject cb, const char *name, const char *msg) {
  jclass c = (*env)->GetObjectClass(env, cb);
  jmethodID m = (*env)->GetMethodID(env, c, "sendEvent", "(Ljava/lang/String;Ljava/lang/String;)V");
  jstring jn = jstr(env, name), jm = jstr(env, msg);
  (*env)->CallVoidMethod(env, cb, m, jn, jm);
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
  (*env)->DeleteLocalRef(env, jn);
  (*env)->DeleteLocalRef(env, jm);
  (*env)->DeleteLocalRef(env, c);
}

static inline void repl_push(JNIEnv *env, jbyteArray msg, const char *echo, int max_words) {
  qmsg *m = calloc(1, sizeof *m);
  m->text = jbytes_utf8(env, msg);
  m->echo = echo && *echo ? strdup(echo) : NULL;
  m->max_words = max_words;
  pthread_mutex_lock(&q_mu);
  if (q_tail) q_tail->next = m; else q_head = m;
  q_tail = m;
  pthread_cond_broadcast(&q_cv);
  pthread_mutex_unlock(&q_mu);
}

static inline double secs_since(struct timespec *t0) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return (t.tv_sec - t0->tv_sec) + (t.tv_nsec - t0->tv_nsec) / 1e9;
}

/* "%.2f" without the process locale's decimal comma. */
static inline void fmt2(char *out, double v) {
  long c = llround(v * 100);
  sprintf(out, "%ld.%02ld", c / 100, c % 100);
}

/* Blocks for the whole session, as the engines' REPLs do; returns only on a load error or when
 * a newer start takes over. */
static inline void repl_run(JNIEnv *env, jobject cb, const char *err, const char *sysprompt) {
  pthread_mutex_lock(&q_mu);
  long me = ++q_session;
  pthread_cond_broadcast(&q_cv);
  pthread_mutex_unlock(&q_mu);
  if (err) { send_event(env, cb, "REPL_ERROR", err); return; }
  int used = count_words(sysprompt);
  send_event(env, cb, "REPL_READY", "");
  for (;;) {
    pthread_mutex_lock(&q_mu);
    while (!q_head && q_session == me) pthread_cond_wait(&q_cv, &q_mu);
    qmsg *m = q_session == me ? q_head : NULL;
    if (m && !(q_head = m->next)) q_tail = NULL;
    pthread_mutex_unlock(&q_mu);
    if (!m) return;

    struct timespec t0;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    int n_prompt = count_words(m->text);
    char *reply = reverse_words(m->text);
    double t_prefill = secs_since(&t0);
    clock_gettime(CLOCK_MONOTONIC, &t0);
    int n_out = 0;
    if (m->echo) send_event(env, cb, "REPL_MSG", m->echo);
    char *save, *chunk = malloc(strlen(reply) + 2);
    for (char *w = strtok_r(reply, " ", &save); w && (m->max_words <= 0 || n_out < m->max_words);
         w = strtok_r(NULL, " ", &save)) {
      sprintf(chunk, "%s%s", n_out++ ? " " : "", w);
      send_event(env, cb, "REPL_MSG", chunk);
    }
    if (!n_out && !m->echo) send_event(env, cb, "REPL_MSG", "");
    double t_decode = secs_since(&t0);
    used += n_prompt + n_out;
    char pf[32], dc[32], stats[128];
    fmt2(pf, t_prefill > 0 ? n_prompt / t_prefill : 0);
    fmt2(dc, t_decode > 0 ? n_out / t_decode : 0);
    snprintf(stats, sizeof stats, "prefill: %s;decode: %s;context usage: %d", pf, dc, used);
    send_event(env, cb, "REPL_STATS", stats);
    send_event(env, cb, "REPL_READY", "");
    free(chunk);
    free(reply);
    free(m->text);
    free(m->echo);
    free(m);
  }
}
