/* A small JSON reader shared by the llama.cpp (schema to grammar) and diffusion (safetensors
 * header) stand-ins. */
#include <ctype.h>
#include <stdlib.h>
#include <string.h>

/* t: 'o' object, 'a' array, 's' string, 'n' number, 'b' boolean, 'z' null. Children of an
 * object or array are in kids, linked by next; an object member carries its key. */
typedef struct jnode { char t; char *key, *s; double num; struct jnode *kids, *next; } jnode;

static inline void json_free(jnode *n) {
  while (n) {
    jnode *next = n->next;
    json_free(n->kids);
    free(n->key);
    free(n->s);
    free(n);
    n = next;
  }
}

static inline void json_ws(const char **p) { while (isspace((unsigned char) **p)) (*p)++; }

static inline char *json_str(const char **p) {
  if (**p != '"') return NULL;
  char *r = malloc(strlen(*p) + 1), *o = r;
  for ((*p)++; **p != '"'; (*p)++) {
    if (!**p) { free(r); return NULL; }
    if (**p != '\\') { *o++ = **p; continue; }
    char c = *++*p;
    if (c == 'u') {
      for (int i = 1; i <= 4; i++)
        if (!isxdigit((unsigned char) (*p)[i])) { free(r); return NULL; }
      unsigned u = strtoul((char[5]) {(*p)[1], (*p)[2], (*p)[3], (*p)[4], 0}, NULL, 16);
      *p += 4;
      if (u >= 0xD800 && u < 0xDC00 && (*p)[1] == '\\' && (*p)[2] == 'u' &&
          isxdigit((unsigned char) (*p)[3]) && isxdigit((unsigned char) (*p)[4]) &&
          isxdigit((unsigned char) (*p)[5]) && isxdigit((unsigned char) (*p)[6])) {
        unsigned lo = strtoul((char[5]) {(*p)[3], (*p)[4], (*p)[5], (*p)[6], 0}, NULL, 16);
        u = 0x10000 + ((u - 0xD800) << 10) + (lo - 0xDC00);
        *p += 6;
      }
      if (u < 0x80) *o++ = u;
      else if (u < 0x800) { *o++ = 0xC0 | u >> 6; *o++ = 0x80 | (u & 63); }
      else if (u < 0x10000) { *o++ = 0xE0 | u >> 12; *o++ = 0x80 | (u >> 6 & 63); *o++ = 0x80 | (u & 63); }
      else { *o++ = 0xF0 | u >> 18; *o++ = 0x80 | (u >> 12 & 63); *o++ = 0x80 | (u >> 6 & 63); *o++ = 0x80 | (u & 63); }
    } else if (!c) { free(r); return NULL; }
    else *o++ = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
  }
  (*p)++;
  *o = 0;
  return r;
}

static inline jnode *json_value(const char **p) {
  json_ws(p);
  jnode *n = calloc(1, sizeof *n), **tail = &n->kids;
  char c = **p;
  if (c == '{' || c == '[') {
    n->t = c == '{' ? 'o' : 'a';
    (*p)++;
    json_ws(p);
    if (**p == (c == '{' ? '}' : ']')) { (*p)++; return n; }
    for (;;) {
      char *key = NULL;
      if (c == '{') {
        json_ws(p);
        if (!(key = json_str(p))) goto bad;
        json_ws(p);
        if (*(*p)++ != ':') { free(key); goto bad; }
      }
      jnode *kid = json_value(p);
      if (!kid) { free(key); goto bad; }
      kid->key = key;
      *tail = kid;
      tail = &kid->next;
      json_ws(p);
      if (**p == ',') { (*p)++; continue; }
      if (*(*p)++ == (c == '{' ? '}' : ']')) return n;
      goto bad;
    }
  }
  if (c == '"') { n->t = 's'; if ((n->s = json_str(p))) return n; goto bad; }
  const char *words[] = {"true", "false", "null"};
  for (int i = 0; i < 3; i++)
    if (!strncmp(*p, words[i], strlen(words[i]))) {
      n->t = i < 2 ? 'b' : 'z';
      n->num = i == 0;
      *p += strlen(words[i]);
      return n;
    }
  char *end;
  n->num = strtod(*p, &end);
  if (end == *p) goto bad;
  n->t = 'n';
  *p = end;
  return n;
bad:
  json_free(n);
  return NULL;
}

/* The whole text as one JSON value; NULL if it isn't JSON. */
static inline jnode *json_parse(const char *text) {
  jnode *n = json_value(&text);
  if (n) json_ws(&text);
  if (n && *text) { json_free(n); return NULL; }
  return n;
}

static inline jnode *json_get(jnode *obj, const char *key) {
  if (!obj || obj->t != 'o') return NULL;
  for (jnode *k = obj->kids; k; k = k->next)
    if (!strcmp(k->key, key)) return k;
  return NULL;
}
