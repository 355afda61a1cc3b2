/* gdf: digest, escaping and field reading for the brace format {key:value;key2:{...};key3;} */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static const char hex_lc[] = "0123456789abcdef";
static const char hex_uc[] = "0123456789ABCDEF";

/* java string from n bytes of modified UTF-8 (not NUL-terminated) */
static jstring new_str(JNIEnv *env, const char *s, size_t n)
{
    char *buf = malloc(n + 1);
    jstring r;
    if (!buf) return NULL;
    memcpy(buf, s, n);
    buf[n] = 0;
    r = (*env)->NewStringUTF(env, buf);
    free(buf);
    return r;
}

/* SHA-256 of the text's bytes (JNI's UTF-8), as 64 lowercase hex digits */
JNIEXPORT jstring JNICALL Java_com_drarovio_gdf_sha_1hex(JNIEnv *env, jclass cls, jstring text)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int md_len = 0;
    char out[2 * EVP_MAX_MD_SIZE + 1];
    const char *data;
    int ok;
    (void)cls;
    if (!text || !(data = (*env)->GetStringUTFChars(env, text, NULL))) return NULL;
    ok = EVP_Digest(data, strlen(data), md, &md_len, EVP_sha256(), NULL);
    (*env)->ReleaseStringUTFChars(env, text, data);
    if (!ok) return NULL;
    for (unsigned int i = 0; i < md_len; i++) {
        out[2 * i] = hex_lc[md[i] >> 4];
        out[2 * i + 1] = hex_lc[md[i] & 15];
    }
    out[2 * md_len] = 0;
    return (*env)->NewStringUTF(env, out);
}

/* '%', '{', '}' and ';' become %XX (uppercase hex); every other byte is kept */
JNIEXPORT jstring JNICALL Java_com_drarovio_gdf_encode(JNIEnv *env, jclass cls, jstring text)
{
    const char *s;
    char *out;
    size_t n, o = 0;
    jstring r;
    (void)cls;
    if (!text || !(s = (*env)->GetStringUTFChars(env, text, NULL))) return NULL;
    n = strlen(s);
    if (!(out = malloc(n * 3 + 1))) {
        (*env)->ReleaseStringUTFChars(env, text, s);
        return NULL;
    }
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        if (c == '%' || c == '{' || c == '}' || c == ';') {
            out[o++] = '%';
            out[o++] = hex_uc[c >> 4];
            out[o++] = hex_uc[c & 15];
        } else {
            out[o++] = (char)c;
        }
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    r = new_str(env, out, o);
    free(out);
    return r;
}

/* every UTF-8 byte as two uppercase hex digits, e.g. "a;" -> "613B" */
JNIEXPORT jstring JNICALL Java_com_drarovio_gdf_encode_1xx(JNIEnv *env, jclass cls, jstring text)
{
    const unsigned char *data;
    char *out;
    size_t len;
    jstring r;
    (void)cls;
    if (!text || !(data = (const unsigned char *)(*env)->GetStringUTFChars(env, text, NULL))) return NULL;
    len = strlen((const char *)data);
    if (!(out = malloc(len * 2 + 1))) {
        (*env)->ReleaseStringUTFChars(env, text, (const char *)data);
        return NULL;
    }
    for (size_t i = 0; i < len; i++) {
        out[2 * i] = hex_uc[data[i] >> 4];
        out[2 * i + 1] = hex_uc[data[i] & 15];
    }
    out[2 * len] = 0;
    (*env)->ReleaseStringUTFChars(env, text, (const char *)data);
    r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

/* index of the first ';' (or ':' when want_colon) at depth 0, or of an unmatched '}'; n if none */
static size_t scan(const char *s, size_t i, size_t n, int want_colon)
{
    int depth = 0;
    for (; i < n; i++) {
        char c = s[i];
        if (c == '{') {
            depth++;
        } else if (c == '}') {
            if (depth == 0) return i;
            depth--;
        } else if (depth == 0 && (c == ';' || (want_colon && c == ':'))) {
            return i;
        }
    }
    return n;
}

static int is_space(char c)
{
    return c == ' ' || c == '\t' || c == '\r' || c == '\n';
}

/* value of key at the top level of the outer block: start and length, or NULL when missing */
static const char *find_field(const char *s, size_t n, const char *key, size_t *vlen)
{
    size_t klen = strlen(key), i = 0;
    while (i < n && is_space(s[i])) i++;
    if (i < n && s[i] == '{') i++;  /* no '{': the whole text is the body */
    while (i < n && s[i] != '}') {
        size_t ks = i, ke = scan(s, i, n, 1), vs = ke, ve = ke;
        int has_val = ke < n && s[ke] == ':';
        if (has_val) {
            vs = ke + 1;
            ve = scan(s, vs, n, 0);
        }
        i = ve;
        /* keys are compared without surrounding whitespace */
        while (ks < ke && is_space(s[ks])) ks++;
        while (ke > ks && is_space(s[ke - 1])) ke--;
        if ((ke > ks || has_val) && ke - ks == klen && memcmp(s + ks, key, klen) == 0) {
            *vlen = ve - vs;  /* 0 for a key with no value */
            return s + vs;
        }
        if (i < n && s[i] == ';') i++;  /* next item; '}' ends the block */
    }
    return NULL;
}

/* value of key at the top level: nested blocks whole with braces, "" for a bare key, null if missing */
JNIEXPORT jstring JNICALL Java_com_drarovio_gdf_get_1field(JNIEnv *env, jclass cls, jstring text, jstring key)
{
    const char *s, *k, *v;
    size_t vlen = 0;
    jstring r = NULL;
    (void)cls;
    if (!text || !key) return NULL;
    if (!(s = (*env)->GetStringUTFChars(env, text, NULL))) return NULL;
    if (!(k = (*env)->GetStringUTFChars(env, key, NULL))) {
        (*env)->ReleaseStringUTFChars(env, text, s);
        return NULL;
    }
    v = find_field(s, strlen(s), k, &vlen);
    if (v) r = new_str(env, v, vlen);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, text, s);
    return r;
}

/* item seq (from 0) at the top level of the block {a;b;{c;};}: nested blocks whole, null past the end */
JNIEXPORT jstring JNICALL Java_com_drarovio_gdf_get_1sequence(JNIEnv *env, jclass cls, jstring text, jint seq)
{
    const char *s;
    size_t n, i = 0, e;
    jstring r = NULL;
    (void)cls;
    if (!text || !(s = (*env)->GetStringUTFChars(env, text, NULL))) return NULL;
    n = strlen(s);
    while (i < n && is_space(s[i])) i++;
    if (i < n && s[i] == '{') i++;  /* no '{': the whole text is the body */
    while (i < n && s[i] != '}') {
        e = scan(s, i, n, 0);
        if (seq-- == 0) {
            r = new_str(env, s + i, e - i);
            break;
        }
        i = e < n && s[e] == ';' ? e + 1 : e;
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    return r;
}
