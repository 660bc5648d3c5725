/*
 * Stand-in for libotpjni, the app's native library behind it.gt50.CryptoOper,
 * which cannot be had. It is written from the Java callers and the contract in
 * STANDINS.md, and built on OpenSSL's libcrypto, which does all the cryptography.
 * Formats (cipher text, RS1, VK) are this stand-in's own; files written by the
 * original library cannot be read with it.
 *
 * Formats:
 *   AES box  = iv[12] || AES-256-GCM ciphertext || tag[16]
 *   KK       = SHA-256("KK" || P)        (P = 32-byte random secret)
 *   VK       = SHA-256("VK" || KK)
 *   RS1      = version[1] || salt[16] || AES box of P under
 *              PBKDF2-HMAC-SHA256(password, salt, 20000) (version and salt as AAD)
 *   DBRRK    = AES box of DK under KK    (DK = 32-byte random data key)
 *   Setting  = Base64(AES box of the text under DK)
 *   Sync answer = Base64(Ed25519 public key) ":" Base64(signature of the challenge),
 *              with the key pair seeded from SHA-256(key)
 *   AdES key   = the RSA private key as unencrypted PKCS#8 PEM; its request is PEM PKCS#10
 *              signed with SHA-256; a signature is RSA PKCS#1 v1.5 of a SHA-256 digest
 *
 * Java strings are read as the JVM's modified UTF-8 (GetStringUTFChars).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define STUB_VERSION "stub-1.0"

#define KEY_LEN      32
#define IV_LEN       12
#define TAG_LEN      16
#define BOX_OVERHEAD (IV_LEN + TAG_LEN)
#define SALT_LEN     16
#define RS1_VERSION  1
#define RS1_HEAD     (1 + SALT_LEN)
#define RS1_LEN      (RS1_HEAD + BOX_OVERHEAD + KEY_LEN)   /* 77 */
#define DBRRK_LEN    (BOX_OVERHEAD + KEY_LEN)              /* 60 */
#define PBKDF2_ITER  20000

/* Return codes of the key functions. */
#define OK          0
#define WRONG_PW    1
#define BAD_INPUT   2
#define INTERNAL    3

/* ---------- JNI helpers ---------- */

/* Copies a Java byte[] into a new buffer (at least 1 byte); NULL for a null array. */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray arr, int *len)
{
    unsigned char *buf;
    if (arr == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, arr);
    buf = malloc((size_t)*len + 1);
    if (buf != NULL)
        (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *)buf);
    return buf;
}

/* Copies a Java String (modified UTF-8) into a new NUL-terminated buffer. */
static char *get_string(JNIEnv *env, jstring str, int *len)
{
    const char *chars;
    char *buf;
    if (str == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, str, NULL);
    if (chars == NULL)
        return NULL;
    *len = (int)strlen(chars);
    buf = malloc((size_t)*len + 1);
    if (buf != NULL)
        memcpy(buf, chars, (size_t)*len + 1);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return buf;
}

static void wipe_free(void *p, int len)
{
    if (p != NULL) {
        OPENSSL_cleanse(p, (size_t)len);
        free(p);
    }
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
    return arr;
}

/* True when arr is a non-null array of at least len bytes. */
static int fits(JNIEnv *env, jbyteArray arr, int len)
{
    return arr != NULL && (*env)->GetArrayLength(env, arr) >= len;
}

static void put_bytes(JNIEnv *env, jbyteArray arr, const unsigned char *data, int len)
{
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
}

/* ---------- Base64 ---------- */

/* Standard Base64 without line breaks, in a new NUL-terminated buffer. */
static char *b64_encode(const unsigned char *in, int len)
{
    char *out = malloc(4 * (((size_t)len + 2) / 3) + 1);
    if (out != NULL)
        EVP_EncodeBlock((unsigned char *)out, in, len);
    return out;
}

static int b64_value(char c)
{
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+') return 62;
    if (c == '/') return 63;
    return -1;
}

/*
 * Decodes standard Base64 (the '=' padding may be left off). With skip_newlines,
 * '\r' and '\n' are ignored. out must hold len * 3 / 4 + 1 bytes.
 * Returns the number of bytes, or -1 on bad input.
 */
static int b64_decode(const char *in, int len, int skip_newlines, unsigned char *out)
{
    unsigned int acc = 0;
    int bits = 0, n = 0, chars = 0, pad = 0, i, v;

    for (i = 0; i < len; i++) {
        char c = in[i];
        if (skip_newlines && (c == '\r' || c == '\n'))
            continue;
        chars++;
        if (c == '=') {
            pad++;
            continue;
        }
        if (pad > 0)
            return -1;                  /* data after padding */
        v = b64_value(c);
        if (v < 0)
            return -1;
        acc = (acc << 6) | (unsigned int)v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[n++] = (unsigned char)(acc >> bits);
        }
    }
    if (pad > 2 || (pad > 0 && chars % 4 != 0) || (chars - pad) % 4 == 1)
        return -1;
    return n;
}

/* Decodes a Java String; returns a new buffer or NULL on bad input. */
static unsigned char *b64_decode_string(JNIEnv *env, jstring str, int skip_newlines, int *outlen)
{
    int len;
    char *text = get_string(env, str, &len);
    unsigned char *out;
    if (text == NULL)
        return NULL;
    out = malloc((size_t)len * 3 / 4 + 1);
    if (out != NULL) {
        *outlen = b64_decode(text, len, skip_newlines, out);
        if (*outlen < 0) {
            free(out);
            out = NULL;
        }
    }
    free(text);
    return out;
}

/* ---------- AES-256-GCM box: iv || ciphertext || tag ---------- */

/* Encrypts in under key into out (len + BOX_OVERHEAD bytes). Returns the length or -1. */
static int box_seal(const unsigned char *key, const unsigned char *aad, int aadlen,
                    const unsigned char *in, int len, unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n, fin, ok;
    if (ctx == NULL)
        return -1;
    ok = RAND_bytes(out, IV_LEN) == 1
        && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) == 1
        && EVP_EncryptInit_ex(ctx, NULL, NULL, key, out) == 1
        && (aadlen == 0 || EVP_EncryptUpdate(ctx, NULL, &n, aad, aadlen) == 1)
        && EVP_EncryptUpdate(ctx, out + IV_LEN, &n, in, len) == 1
        && EVP_EncryptFinal_ex(ctx, out + IV_LEN + n, &fin) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, out + IV_LEN + len) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? len + BOX_OVERHEAD : -1;
}

/* Decrypts a box into out (len - BOX_OVERHEAD bytes). Returns that length, or -1
 * when the box is too short, altered, or under another key. */
static int box_open(const unsigned char *key, const unsigned char *aad, int aadlen,
                    const unsigned char *in, int len, unsigned char *out)
{
    EVP_CIPHER_CTX *ctx;
    int n, fin, ok, clen = len - BOX_OVERHEAD;
    if (clen < 0)
        return -1;
    ctx = EVP_CIPHER_CTX_new();
    if (ctx == NULL)
        return -1;
    ok = EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) == 1
        && EVP_DecryptInit_ex(ctx, NULL, NULL, key, in) == 1
        && (aadlen == 0 || EVP_DecryptUpdate(ctx, NULL, &n, aad, aadlen) == 1)
        && EVP_DecryptUpdate(ctx, out, &n, in + IV_LEN, clen) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN,
                               (void *)(in + IV_LEN + clen)) == 1
        && EVP_DecryptFinal_ex(ctx, out + n, &fin) == 1;
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) {
        OPENSSL_cleanse(out, (size_t)clen);
        return -1;
    }
    return clen;
}

/* DK = box_open(encDK) under kk, both Java arrays. Returns 0 when DK was had. */
static int open_key(JNIEnv *env, jbyteArray encDK, jbyteArray kk, unsigned char dk[KEY_LEN])
{
    unsigned char key[KEY_LEN], *enc;
    int enclen, rc = -1;
    if (!fits(env, kk, KEY_LEN) || (*env)->GetArrayLength(env, kk) != KEY_LEN)
        return -1;
    enc = get_bytes(env, encDK, &enclen);
    if (enc == NULL)
        return -1;
    (*env)->GetByteArrayRegion(env, kk, 0, KEY_LEN, (jbyte *)key);
    if (enclen == DBRRK_LEN && box_open(key, NULL, 0, enc, enclen, dk) == KEY_LEN)
        rc = 0;
    OPENSSL_cleanse(key, KEY_LEN);
    free(enc);
    return rc;
}

/* ---------- Keys: KK, VK and RS1 ---------- */

/* out = SHA-256(label[2] || data[32]) */
static void tagged_hash(const char *label, const unsigned char *data, unsigned char out[KEY_LEN])
{
    unsigned char buf[2 + KEY_LEN];
    memcpy(buf, label, 2);
    memcpy(buf + 2, data, KEY_LEN);
    SHA256(buf, sizeof buf, out);
    OPENSSL_cleanse(buf, sizeof buf);
}

/* Writes RS1 (RS1_LEN bytes): P wrapped under a key from the password and a new salt. */
static int wrap_secret(const char *pw, int pwlen, const unsigned char p[KEY_LEN],
                       unsigned char rs1[RS1_LEN])
{
    unsigned char wk[KEY_LEN];
    int ok;
    rs1[0] = RS1_VERSION;
    ok = RAND_bytes(rs1 + 1, SALT_LEN) == 1
        && PKCS5_PBKDF2_HMAC(pw, pwlen, rs1 + 1, SALT_LEN, PBKDF2_ITER,
                             EVP_sha256(), KEY_LEN, wk) == 1
        && box_seal(wk, rs1, RS1_HEAD, p, KEY_LEN, rs1 + RS1_HEAD) == BOX_OVERHEAD + KEY_LEN;
    OPENSSL_cleanse(wk, KEY_LEN);
    return ok ? 0 : -1;
}

/* Recovers P from RS1 with the password. Returns OK, WRONG_PW or BAD_INPUT. */
static int unwrap_secret(const char *pw, int pwlen, const unsigned char *rs1, int rs1len,
                         unsigned char p[KEY_LEN])
{
    unsigned char wk[KEY_LEN];
    int n;
    if (rs1len != RS1_LEN || rs1[0] != RS1_VERSION)
        return BAD_INPUT;
    if (PKCS5_PBKDF2_HMAC(pw, pwlen, rs1 + 1, SALT_LEN, PBKDF2_ITER,
                          EVP_sha256(), KEY_LEN, wk) != 1)
        return INTERNAL;
    n = box_open(wk, rs1, RS1_HEAD, rs1 + RS1_HEAD, rs1len - RS1_HEAD, p);
    OPENSSL_cleanse(wk, KEY_LEN);
    return n == KEY_LEN ? OK : WRONG_PW;
}

/* ---------- OTP ---------- */

/* RFC 4226 HOTP of counter with the Base64 seed; "" for a bad seed or digit count. */
static jstring otp_string(JNIEnv *env, jint digits, jstring b64seed, uint64_t counter)
{
    unsigned char msg[8], mac[EVP_MAX_MD_SIZE], *seed;
    unsigned int maclen = 0;
    int seedlen = 0, i, off;
    uint32_t code;
    uint64_t mod = 1;
    char buf[16] = "";

    if (digits < 1 || digits > 10)
        return (*env)->NewStringUTF(env, "");
    seed = b64_decode_string(env, b64seed, 0, &seedlen);
    if (seed == NULL || seedlen == 0) {
        free(seed);
        return (*env)->NewStringUTF(env, "");
    }
    for (i = 7; i >= 0; i--) {
        msg[i] = (unsigned char)(counter & 0xff);
        counter >>= 8;
    }
    if (HMAC(EVP_sha1(), seed, seedlen, msg, sizeof msg, mac, &maclen) != NULL && maclen == 20) {
        off = mac[19] & 0x0f;
        code = ((uint32_t)(mac[off] & 0x7f) << 24) | ((uint32_t)mac[off + 1] << 16)
             | ((uint32_t)mac[off + 2] << 8) | (uint32_t)mac[off + 3];
        for (i = 0; i < digits; i++)
            mod *= 10;
        snprintf(buf, sizeof buf, "%0*llu", (int)digits, (unsigned long long)(code % mod));
    }
    wipe_free(seed, seedlen);
    return (*env)->NewStringUTF(env, buf);
}

/* ---------- Natives ---------- */

JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIOTPLibVersion(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIB64Encode(JNIEnv *env, jclass cls, jbyteArray data)
{
    int len = 0;
    unsigned char *in = get_bytes(env, data, &len);
    char *out;
    jstring res = NULL;
    (void)cls;
    if (in == NULL)
        return NULL;
    out = b64_encode(in, len);
    if (out != NULL)
        res = (*env)->NewStringUTF(env, out);
    free(out);
    free(in);
    return res;
}

/* Base64 decoded into a Java array; with skip_lines, line breaks are ignored. */
static jbyteArray b64_decode_array(JNIEnv *env, jstring text, int skip_lines)
{
    int len = 0;
    unsigned char *out = b64_decode_string(env, text, skip_lines, &len);
    jbyteArray res;
    if (out == NULL)
        return NULL;
    res = new_bytes(env, out, len);
    free(out);
    return res;
}

JNIEXPORT jbyteArray JNICALL
Java_it_gt50_CryptoOper_JNIB64Decode(JNIEnv *env, jclass cls, jstring text)
{
    (void)cls;
    return b64_decode_array(env, text, 0);
}

JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIRadix64Encode(JNIEnv *env, jclass cls, jbyteArray data)
{
    return Java_it_gt50_CryptoOper_JNIB64Encode(env, cls, data);
}

JNIEXPORT jbyteArray JNICALL
Java_it_gt50_CryptoOper_JNIRadix64Decode(JNIEnv *env, jclass cls, jstring text)
{
    (void)cls;
    return b64_decode_array(env, text, 1);
}

/* Base64 of the bytes that the hex spells (either case, whitespace skipped);
 * null for an odd number of digits or a non-hex character. */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIHexToB64(JNIEnv *env, jclass cls, jstring hex)
{
    int len = 0, i, n = 0, digits = 0, v;
    char *text = get_string(env, hex, &len), *out = NULL;
    unsigned char *bytes;
    jstring res = NULL;
    (void)cls;
    if (text == NULL)
        return NULL;
    bytes = malloc((size_t)len / 2 + 1);
    for (i = 0; bytes != NULL && i < len; i++) {
        char c = text[i];
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
            continue;
        v = OPENSSL_hexchar2int((unsigned char)c);
        if (v < 0)
            break;
        if (digits++ % 2 == 0)
            bytes[n] = (unsigned char)(v << 4);
        else
            bytes[n++] |= (unsigned char)v;
    }
    if (bytes != NULL && i == len && digits % 2 == 0)
        out = b64_encode(bytes, n);
    if (out != NULL)
        res = (*env)->NewStringUTF(env, out);
    free(out);
    wipe_free(bytes, len / 2 + 1);
    wipe_free(text, len);
    return res;
}

JNIEXPORT jbyteArray JNICALL
Java_it_gt50_CryptoOper_JNIEncryptAES256(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key)
{
    int len = 0, keylen = 0, n = -1;
    unsigned char *in, *k, *out = NULL;
    jbyteArray res = NULL;
    (void)cls;
    in = get_bytes(env, data, &len);
    k = get_bytes(env, key, &keylen);
    if (in != NULL && k != NULL && keylen == KEY_LEN) {
        out = malloc((size_t)len + BOX_OVERHEAD);
        if (out != NULL)
            n = box_seal(k, NULL, 0, in, len, out);
        if (n > 0)
            res = new_bytes(env, out, n);
    }
    free(out);
    wipe_free(k, keylen);
    wipe_free(in, len);
    return res;
}

JNIEXPORT jbyteArray JNICALL
Java_it_gt50_CryptoOper_JNIDecryptAES256(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key)
{
    int len = 0, keylen = 0, n = -1;
    unsigned char *in, *k, *out = NULL;
    jbyteArray res = NULL;
    (void)cls;
    in = get_bytes(env, data, &len);
    k = get_bytes(env, key, &keylen);
    if (in != NULL && k != NULL && keylen == KEY_LEN && len >= BOX_OVERHEAD) {
        out = malloc((size_t)len - BOX_OVERHEAD + 1);
        if (out != NULL)
            n = box_open(k, NULL, 0, in, len, out);
        if (n >= 0)
            res = new_bytes(env, out, n);
    }
    wipe_free(out, n > 0 ? n : 0);
    wipe_free(k, keylen);
    free(in);
    return res;
}

/* Arguments by position as RegistrationActivity passes them:
 * (seed, password, outKK[32], outVK[32], outDBRRK[200], outRS1[200], outLens[2]). */
JNIEXPORT jint JNICALL
Java_it_gt50_CryptoOper_JNIGenCryptoKeys(JNIEnv *env, jclass cls, jbyteArray seed,
        jstring password, jbyteArray outKK, jbyteArray outVK, jbyteArray outDBRRK,
        jbyteArray outRS1, jbyteArray outLens)
{
    unsigned char mix[2 * KEY_LEN], p[KEY_LEN], dk[KEY_LEN], kk[KEY_LEN], vk[KEY_LEN];
    unsigned char dbrrk[DBRRK_LEN], rs1[RS1_LEN], lens[2] = { DBRRK_LEN, RS1_LEN };
    unsigned char *s;
    char *pw;
    int slen = 0, pwlen = 0, rc = INTERNAL;
    (void)cls;

    if (!fits(env, outKK, KEY_LEN) || !fits(env, outVK, KEY_LEN) || !fits(env, outDBRRK, DBRRK_LEN)
            || !fits(env, outRS1, RS1_LEN) || !fits(env, outLens, 2))
        return BAD_INPUT;
    pw = get_string(env, password, &pwlen);
    if (pw == NULL)
        return BAD_INPUT;

    /* P = SHA-256(SHA-256(seed) || 32 random bytes); DK is 32 random bytes. */
    s = get_bytes(env, seed, &slen);
    SHA256(s != NULL ? s : (const unsigned char *)"", (size_t)slen, mix);
    if (RAND_bytes(mix + KEY_LEN, KEY_LEN) == 1 && RAND_bytes(dk, KEY_LEN) == 1) {
        SHA256(mix, sizeof mix, p);
        tagged_hash("KK", p, kk);
        tagged_hash("VK", kk, vk);
        if (wrap_secret(pw, pwlen, p, rs1) == 0
                && box_seal(kk, NULL, 0, dk, KEY_LEN, dbrrk) == DBRRK_LEN) {
            put_bytes(env, outKK, kk, KEY_LEN);
            put_bytes(env, outVK, vk, KEY_LEN);
            put_bytes(env, outDBRRK, dbrrk, DBRRK_LEN);
            put_bytes(env, outRS1, rs1, RS1_LEN);
            put_bytes(env, outLens, lens, 2);
            rc = OK;
        }
    }
    OPENSSL_cleanse(mix, sizeof mix);
    OPENSSL_cleanse(p, KEY_LEN);
    OPENSSL_cleanse(dk, KEY_LEN);
    OPENSSL_cleanse(kk, KEY_LEN);
    wipe_free(s, slen);
    wipe_free(pw, pwlen);
    return rc;
}

/* (password, RS1, VK, outKK[32]): 0 and KK written when the password is right. */
JNIEXPORT jint JNICALL
Java_it_gt50_CryptoOper_JNICheckMP(JNIEnv *env, jclass cls, jstring password,
        jbyteArray rs1, jbyteArray vk, jbyteArray outKK)
{
    unsigned char p[KEY_LEN], kk[KEY_LEN], myvk[KEY_LEN], *r = NULL, *v = NULL;
    char *pw = NULL;
    int pwlen = 0, rlen = 0, vlen = 0, rc = BAD_INPUT;
    (void)cls;

    if (!fits(env, outKK, KEY_LEN))
        return BAD_INPUT;
    pw = get_string(env, password, &pwlen);
    r = get_bytes(env, rs1, &rlen);
    v = get_bytes(env, vk, &vlen);
    if (pw != NULL && r != NULL && v != NULL && vlen == KEY_LEN) {
        rc = unwrap_secret(pw, pwlen, r, rlen, p);
        if (rc == OK) {
            tagged_hash("KK", p, kk);
            tagged_hash("VK", kk, myvk);
            if (CRYPTO_memcmp(myvk, v, KEY_LEN) == 0)
                put_bytes(env, outKK, kk, KEY_LEN);
            else
                rc = WRONG_PW;
        }
    }
    OPENSSL_cleanse(p, KEY_LEN);
    OPENSSL_cleanse(kk, KEY_LEN);
    wipe_free(pw, pwlen);
    free(r);
    free(v);
    return rc;
}

/* Arguments by position as ChangePasswordActivity and SyncOper pass them:
 * (RS1, oldPassword, newPassword, outKK[32], outVK[32], outRS1[200], outLen[1]). */
JNIEXPORT jint JNICALL
Java_it_gt50_CryptoOper_JNIUpdateCryptoKeys(JNIEnv *env, jclass cls, jbyteArray rs1,
        jstring oldPassword, jstring newPassword, jbyteArray outKK, jbyteArray outVK,
        jbyteArray outRS1, jbyteArray outLen)
{
    unsigned char p[KEY_LEN], kk[KEY_LEN], vk[KEY_LEN], newrs1[RS1_LEN], *r;
    unsigned char len = 0;
    char *oldpw, *newpw;
    int rlen = 0, oldlen = 0, newlen = 0, rc = BAD_INPUT;
    (void)cls;

    if (!fits(env, outLen, 1))
        return BAD_INPUT;
    put_bytes(env, outLen, &len, 1);
    if (!fits(env, outKK, KEY_LEN) || !fits(env, outVK, KEY_LEN) || !fits(env, outRS1, RS1_LEN))
        return BAD_INPUT;
    r = get_bytes(env, rs1, &rlen);
    oldpw = get_string(env, oldPassword, &oldlen);
    newpw = get_string(env, newPassword, &newlen);
    if (r != NULL && oldpw != NULL && newpw != NULL) {
        rc = unwrap_secret(oldpw, oldlen, r, rlen, p);
        if (rc == OK && wrap_secret(newpw, newlen, p, newrs1) != 0)
            rc = INTERNAL;
        if (rc == OK) {
            tagged_hash("KK", p, kk);
            tagged_hash("VK", kk, vk);
            len = RS1_LEN;
            put_bytes(env, outKK, kk, KEY_LEN);
            put_bytes(env, outVK, vk, KEY_LEN);
            put_bytes(env, outRS1, newrs1, RS1_LEN);
            put_bytes(env, outLen, &len, 1);
        }
    }
    OPENSSL_cleanse(p, KEY_LEN);
    OPENSSL_cleanse(kk, KEY_LEN);
    free(r);
    wipe_free(oldpw, oldlen);
    wipe_free(newpw, newlen);
    return rc;
}

/* (text, encDK = file_dbrrK bytes, KK): Base64 of the text sealed under DK;
 * "" when DK cannot be had. */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIEncodeSetting(JNIEnv *env, jclass cls, jstring text,
        jbyteArray encDK, jbyteArray kk)
{
    unsigned char dk[KEY_LEN], *box = NULL;
    char *plain = NULL, *out = NULL;
    int len = 0;
    jstring res;
    (void)cls;

    if (open_key(env, encDK, kk, dk) == 0 && (plain = get_string(env, text, &len)) != NULL) {
        box = malloc((size_t)len + BOX_OVERHEAD);
        if (box != NULL && box_seal(dk, NULL, 0, (unsigned char *)plain, len, box) > 0)
            out = b64_encode(box, len + BOX_OVERHEAD);
    }
    res = (*env)->NewStringUTF(env, out != NULL ? out : "");
    OPENSSL_cleanse(dk, KEY_LEN);
    free(out);
    free(box);
    wipe_free(plain, len);
    return res;
}

/* Reverse of JNIEncodeSetting; "" on any failure, never null. */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIDecodeSetting(JNIEnv *env, jclass cls, jstring text,
        jbyteArray encDK, jbyteArray kk)
{
    unsigned char dk[KEY_LEN], *box = NULL, *plain = NULL;
    int len = 0, n = -1;
    jstring res;
    (void)cls;

    if (open_key(env, encDK, kk, dk) == 0
            && (box = b64_decode_string(env, text, 0, &len)) != NULL
            && len >= BOX_OVERHEAD
            && (plain = malloc((size_t)len - BOX_OVERHEAD + 1)) != NULL) {
        n = box_open(dk, NULL, 0, box, len, plain);
        if (n >= 0)
            plain[n] = '\0';
    }
    res = (*env)->NewStringUTF(env, n >= 0 ? (char *)plain : "");
    OPENSSL_cleanse(dk, KEY_LEN);
    wipe_free(plain, n > 0 ? n : 0);
    free(box);
    return res;
}

/* RFC 4226 HOTP: (digits, Base64 seed, counter). */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIOTPHGen(JNIEnv *env, jclass cls, jint digits, jstring b64seed,
        jint counter)
{
    (void)cls;
    return otp_string(env, digits, b64seed, (uint64_t)(int64_t)counter);
}

/* RFC 6238 TOTP with 30-second steps from this machine's clock: (digits, Base64 seed,
 * timeWindow), where timeWindow is a number of steps added to the current one
 * (0 = now; DataOper.doGenerateTOTP passes the stored clock drift in steps). */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIOTPTGen(JNIEnv *env, jclass cls, jint digits, jstring b64seed,
        jint timeWindow)
{
    int64_t step = (int64_t)time(NULL) / 30 + timeWindow;
    (void)cls;
    return otp_string(env, digits, b64seed, (uint64_t)step);
}

/* (challenge, key): the answer to a sync server challenge, which the server checks
 * without the key: an Ed25519 key pair seeded from SHA-256(key) signs the challenge,
 * answered as "<Base64 raw public key>:<Base64 signature>"; null on bad input. */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNISyncResponseToChallenge(JNIEnv *env, jclass cls, jstring challenge,
        jbyteArray key)
{
    unsigned char seed[KEY_LEN], pub[KEY_LEN], sig[64], *k;
    size_t publen = KEY_LEN, siglen = sizeof sig;
    char *msg, *pub64 = NULL, *sig64 = NULL, *out = NULL;
    int klen = 0, msglen = 0;
    EVP_PKEY *pkey = NULL;
    EVP_MD_CTX *md = NULL;
    jstring res = NULL;
    (void)cls;

    k = get_bytes(env, key, &klen);
    msg = get_string(env, challenge, &msglen);
    if (k != NULL && msg != NULL) {
        SHA256(k, (size_t)klen, seed);
        pkey = EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, seed, KEY_LEN);
        md = EVP_MD_CTX_new();
        if (pkey != NULL && md != NULL
                && EVP_PKEY_get_raw_public_key(pkey, pub, &publen) == 1
                && EVP_DigestSignInit(md, NULL, NULL, NULL, pkey) == 1
                && EVP_DigestSign(md, sig, &siglen, (unsigned char *)msg, (size_t)msglen) == 1
                && (pub64 = b64_encode(pub, (int)publen)) != NULL
                && (sig64 = b64_encode(sig, (int)siglen)) != NULL
                && (out = malloc(strlen(pub64) + strlen(sig64) + 2)) != NULL) {
            sprintf(out, "%s:%s", pub64, sig64);
            res = (*env)->NewStringUTF(env, out);
        }
    }
    OPENSSL_cleanse(seed, KEY_LEN);
    EVP_MD_CTX_free(md);
    EVP_PKEY_free(pkey);
    free(out);
    free(sig64);
    free(pub64);
    free(msg);
    wipe_free(k, klen);
    return res;
}
/* RFC 4648 Base32 (either case; spaces, '-' and '=' padding skipped) to upper-case hex of
 * the bytes it spells; null for an empty text or a character outside the alphabet. */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIBase32toHex(JNIEnv *env, jclass cls, jstring b32)
{
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    static const char hexdigits[] = "0123456789ABCDEF";
    int len = 0, i, bits = 0, n = 0, ok = 1;
    unsigned int acc = 0;
    char *text = get_string(env, b32, &len), *hex;
    const char *p;
    jstring res = NULL;
    (void)cls;
    if (text == NULL)
        return NULL;
    hex = malloc((size_t)len * 5 / 8 * 2 + 1);
    for (i = 0; hex != NULL && i < len; i++) {
        char c = text[i];
        if (c == ' ' || c == '-' || c == '=')
            continue;
        if (c >= 'a' && c <= 'z')
            c = (char)(c - 'a' + 'A');
        p = c != '\0' ? strchr(alphabet, c) : NULL;
        if (p == NULL) {
            ok = 0;
            break;
        }
        acc = (acc << 5) | (unsigned int)(p - alphabet);
        bits += 5;
        if (bits >= 8) {
            bits -= 8;
            hex[n++] = hexdigits[(acc >> (bits + 4)) & 0x0f];
            hex[n++] = hexdigits[(acc >> bits) & 0x0f];
        }
    }
    if (hex != NULL && ok && n > 0) {
        hex[n] = '\0';
        res = (*env)->NewStringUTF(env, hex);
    }
    wipe_free(hex, len * 5 / 8 * 2 + 1);
    wipe_free(text, len);
    return res;
}

/* Stands in for the time server: the time is this machine's own UTC clock, in seconds since
 * 1970. The server name is not used (the app passes null). */
JNIEXPORT jlong JNICALL
Java_it_gt50_CryptoOper_JNIGetNTPSeconds(JNIEnv *env, jclass cls, jstring server)
{
    (void)env;
    (void)cls;
    (void)server;
    return (jlong)time(NULL);
}

/* ---------- AdES: signing key, certificate request, signature ---------- */

/* Subject attributes of the request, in the order NewCameraActivity passes its K1 fields
 * CNT STA LOC ORG OUN TTL CNA GNA SNA EMA SNU; its 12th string (EKU) is the extended key usage
 * that the request asks for, as OpenSSL names it (e.g. "emailProtection,clientAuth") or OIDs. */
static const char *const CSR_SUBJECT[11] = { "C", "ST", "L", "O", "OU", "title", "CN", "GN",
    "SN", "emailAddress", "serialNumber" };

/* (keyLength, seed, the 12 strings above, outCSR[64000], outLen[1]) as NewCameraActivity passes
 * them: a new RSA key of keyLength bits and a PEM certificate request for it, written to outCSR
 * with its length in outLen[0]. The seed (random, never kept by the caller) is added to the
 * random generator. Returns the private key as unencrypted PKCS#8 PEM, which the caller keeps in
 * its card and hands back to JNISignDigest; null, with length 0, when the key or the request
 * cannot be made (e.g. a country that is not two letters, an unknown key usage). */
JNIEXPORT jstring JNICALL
Java_it_gt50_CryptoOper_JNIGenKeyAndCSR(JNIEnv *env, jclass cls, jint keyLength, jbyteArray seed,
        jstring cnt, jstring sta, jstring loc, jstring org, jstring oun, jstring ttl, jstring cna,
        jstring gna, jstring sna, jstring ema, jstring snu, jstring eku, jbyteArray outCSR,
        jintArray outLen)
{
    jstring strs[12] = { cnt, sta, loc, org, oun, ttl, cna, gna, sna, ema, snu, eku };
    char *vals[12] = { NULL }, *pem;
    unsigned char *s;
    int slen = 0, len = 0, i, ok;
    jint n = 0;
    long pemlen;
    EVP_PKEY_CTX *kctx = NULL;
    EVP_PKEY *pkey = NULL;
    X509_REQ *req = NULL;
    X509_EXTENSION *ext = NULL;
    STACK_OF(X509_EXTENSION) *exts = NULL;
    BIO *csr = NULL, *key = NULL;
    jstring res = NULL;
    (void)cls;

    if (outCSR == NULL || outLen == NULL || (*env)->GetArrayLength(env, outLen) < 1)
        return NULL;
    (*env)->SetIntArrayRegion(env, outLen, 0, 1, &n);
    s = get_bytes(env, seed, &slen);
    if (s != NULL)
        RAND_seed(s, slen);
    wipe_free(s, slen);

    ok = 1;
    for (i = 0; i < 12 && ok; i++)
        ok = (vals[i] = get_string(env, strs[i], &len)) != NULL;
    ok = ok && (kctx = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL)) != NULL
        && EVP_PKEY_keygen_init(kctx) == 1
        && EVP_PKEY_CTX_set_rsa_keygen_bits(kctx, keyLength) == 1
        && EVP_PKEY_keygen(kctx, &pkey) == 1
        && (req = X509_REQ_new()) != NULL
        && X509_REQ_set_version(req, 0) == 1
        && X509_REQ_set_pubkey(req, pkey) == 1;
    for (i = 0; i < 11 && ok; i++)
        ok = X509_NAME_add_entry_by_txt(X509_REQ_get_subject_name(req), CSR_SUBJECT[i],
                MBSTRING_UTF8, (unsigned char *)vals[i], -1, -1, 0) == 1;
    ok = ok && (exts = sk_X509_EXTENSION_new_null()) != NULL
        && (ext = X509V3_EXT_conf_nid(NULL, NULL, NID_ext_key_usage, vals[11])) != NULL;
    if (ok && sk_X509_EXTENSION_push(exts, ext) > 0)
        ext = NULL;                     /* exts owns it now */
    else
        ok = 0;
    ok = ok && X509_REQ_add_extensions(req, exts) == 1
        && X509_REQ_sign(req, pkey, EVP_sha256()) > 0
        && (csr = BIO_new(BIO_s_mem())) != NULL && PEM_write_bio_X509_REQ(csr, req) == 1
        && (key = BIO_new(BIO_s_secmem())) != NULL
        && PEM_write_bio_PrivateKey(key, pkey, NULL, NULL, 0, NULL, NULL) == 1
        && BIO_write(key, "", 1) == 1;  /* NUL for NewStringUTF */
    if (ok && (pemlen = BIO_get_mem_data(csr, &pem)) <= (*env)->GetArrayLength(env, outCSR)) {
        put_bytes(env, outCSR, (unsigned char *)pem, (int)pemlen);
        n = (jint)pemlen;
        (*env)->SetIntArrayRegion(env, outLen, 0, 1, &n);
        BIO_get_mem_data(key, &pem);
        res = (*env)->NewStringUTF(env, pem);
    }
    BIO_free(key);
    BIO_free(csr);
    X509_EXTENSION_free(ext);
    sk_X509_EXTENSION_pop_free(exts, X509_EXTENSION_free);
    X509_REQ_free(req);
    EVP_PKEY_free(pkey);
    EVP_PKEY_CTX_free(kctx);
    for (i = 0; i < 12; i++)
        free(vals[i]);
    return res;
}

/* (digest, key, keyPassword, digestConst, outSig[2048], outLen[1]) as NewCameraActivity passes
 * them (the R code's digest, the card's PrivateKey, KeyType and KeyLen): the RSA PKCS#1 v1.5
 * signature of the digest as a SHA-256 value (over its DigestInfo, as SHA256withRSA signs the
 * document it was taken from), written to outSig with its length in outLen[0]. keyPassword opens
 * a key in encrypted PEM; the keys of JNIGenKeyAndCSR are plain and ignore it. digestConst is not
 * used: the caller passes the key length there. Returns 0; BAD_INPUT for a digest that is not 32
 * bytes, a key that cannot be read or outputs too small; INTERNAL when signing fails. */
JNIEXPORT jint JNICALL
Java_it_gt50_CryptoOper_JNISignDigest(JNIEnv *env, jclass cls, jbyteArray digest, jstring key,
        jstring keyPassword, jint digestConst, jbyteArray outSig, jintArray outLen)
{
    unsigned char *d, *sig = NULL;
    char *k, *pw;
    int dlen = 0, klen = 0, pwlen = 0, rc = BAD_INPUT;
    size_t siglen = 0;
    jint n;
    BIO *bio = NULL;
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = NULL;
    (void)cls;
    (void)digestConst;

    d = get_bytes(env, digest, &dlen);
    k = get_string(env, key, &klen);
    pw = get_string(env, keyPassword, &pwlen);
    if (d != NULL && dlen == SHA256_DIGEST_LENGTH && k != NULL && outSig != NULL
            && outLen != NULL && (*env)->GetArrayLength(env, outLen) >= 1
            && (bio = BIO_new_mem_buf(k, klen)) != NULL
            && (pkey = PEM_read_bio_PrivateKey(bio, NULL, NULL, pw != NULL ? pw : "")) != NULL
            && EVP_PKEY_get_id(pkey) == EVP_PKEY_RSA
            && (siglen = (size_t)EVP_PKEY_get_size(pkey)) <= (size_t)(*env)->GetArrayLength(env, outSig)
            && (sig = malloc(siglen)) != NULL) {
        rc = INTERNAL;
        if ((ctx = EVP_PKEY_CTX_new(pkey, NULL)) != NULL
                && EVP_PKEY_sign_init(ctx) == 1
                && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) == 1
                && EVP_PKEY_CTX_set_signature_md(ctx, EVP_sha256()) == 1
                && EVP_PKEY_sign(ctx, sig, &siglen, d, (size_t)dlen) == 1) {
            put_bytes(env, outSig, sig, (int)siglen);
            n = (jint)siglen;
            (*env)->SetIntArrayRegion(env, outLen, 0, 1, &n);
            rc = OK;
        }
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    BIO_free(bio);
    free(sig);
    wipe_free(pw, pwlen);
    wipe_free(k, klen);
    free(d);
    return rc;
}
