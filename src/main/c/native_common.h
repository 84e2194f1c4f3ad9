/* Helpers shared by the native_detector and native_guard JNI libraries. */
#ifndef TORSATEC_NATIVE_COMMON_H
#define TORSATEC_NATIVE_COMMON_H

#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#if defined(__aarch64__)
#define ABI "arm64-v8a"
#elif defined(__x86_64__)
#define ABI "x86_64"
#elif defined(__arm__)
#define ABI "armeabi-v7a"
#elif defined(__i386__)
#define ABI "x86"
#else
#define ABI "unknown"
#endif

/* Growing NUL-terminated text buffer. */
typedef struct { char *p; size_t n, cap; } buf;

static void buf_add(buf *b, const char *s, size_t len) {
    if (b->n + len + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + len + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, len);
    b->n += len;
    b->p[b->n] = 0;
}

static void buf_puts(buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_printf(buf *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) buf_add(b, tmp, n < (int) sizeof tmp ? (size_t) n : sizeof tmp - 1);
}

/* Reads a whole file (also /proc files, whose size reads as 0). Returns 0 or -errno. */
static int read_file(const char *path, buf *out) {
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -errno;
    char tmp[8192];
    ssize_t r;
    while ((r = read(fd, tmp, sizeof tmp)) > 0) buf_add(out, tmp, (size_t) r);
    int err = r < 0 ? errno : 0;
    close(fd);
    if (!out->p) buf_add(out, "", 0);
    return -err;
}

/* NewStringUTF takes modified UTF-8 only: bytes outside valid 1-3 byte sequences become '?'. */
static jstring to_jstring(JNIEnv *env, const char *s) {
    char *o = malloc(strlen(s) + 1), *q = o;
    if (!o) return (*env)->NewStringUTF(env, "");
    for (const unsigned char *p = (const unsigned char *) s; *p;) {
        int len = *p < 0x80 ? 1 : (*p & 0xE0) == 0xC0 ? 2 : (*p & 0xF0) == 0xE0 ? 3 : 0, ok = len > 0;
        for (int i = 1; ok && i < len; i++) ok = (p[i] & 0xC0) == 0x80;
        if (ok) { memcpy(q, p, (size_t) len); q += len; p += len; }
        else { *q++ = '?'; p++; }
    }
    *q = 0;
    jstring r = (*env)->NewStringUTF(env, o);
    free(o);
    return r;
}

/* Reads process memory through /proc/self/mem, so an unreadable page gives an error, not a fault. */
static int read_mem(uintptr_t addr, void *out, size_t len) {
    int fd = open("/proc/self/mem", O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -errno;
    ssize_t r = pread(fd, out, len, (off_t) addr);
    int err = r < 0 ? errno : EIO;
    close(fd);
    return r == (ssize_t) len ? 0 : -err;
}

static int same_module(uintptr_t a, uintptr_t b) {
    Dl_info x, y;
    return dladdr((void *) a, &x) && dladdr((void *) b, &y) && x.dli_fbase == y.dli_fbase;
}

/*
 * Compares a function's first instruction with the jump patterns inline hooks write there. Returns
 * 1 when it jumps out of the function's own module (hooked), 0 when not, -errno when the code
 * cannot be read. code receives the first 32 bytes; pattern and target name the jump found.
 */
static int check_hook(void *fn, unsigned char code[32], const char **pattern, uintptr_t *target) {
    uintptr_t p = (uintptr_t) fn, t = 0;
    int r = read_mem(p, code, 32);
    *pattern = "none";
    *target = 0;
    if (r) return r;
#if defined(__x86_64__)
    int o = memcmp(code, "\xf3\x0f\x1e\xfa", 4) == 0 ? 4 : 0; /* endbr64 */
    const unsigned char *i = code + o;
    uintptr_t pc = p + (uintptr_t) o;
    int32_t d;
    if (i[0] == 0xE9) { /* jmp rel32 */
        memcpy(&d, i + 1, 4);
        t = pc + 5 + (intptr_t) d;
        *pattern = "jmp rel32";
    } else if (i[0] == 0xFF && i[1] == 0x25) { /* jmp [rip+disp32] */
        memcpy(&d, i + 2, 4);
        if ((r = read_mem(pc + 6 + (intptr_t) d, &t, 8))) return r;
        *pattern = "jmp [rip+disp32]";
    } else if ((i[1] & 0xF8) == 0xB8 && ((i[0] == 0x48 && i[10] == 0xFF && i[11] == (0xE0 | (i[1] & 7)))
            || (i[0] == 0x49 && i[10] == 0x41 && i[11] == 0xFF && i[12] == (0xE0 | (i[1] & 7))))) {
        memcpy(&t, i + 2, 8); /* movabs reg, imm64; jmp reg */
        *pattern = "movabs+jmp reg";
    } else if (i[0] == 0x68 && (i[5] == 0xC3 || (i[5] == 0xC7 && i[6] == 0x44 && i[7] == 0x24 && i[8] == 0x04 && i[13] == 0xC3))) {
        uint32_t lo, hi; /* push imm32; [mov dword [rsp+4], imm32;] ret */
        memcpy(&lo, i + 1, 4);
        if (i[5] == 0xC7) memcpy(&hi, i + 9, 4); else hi = (lo & 0x80000000u) ? 0xFFFFFFFFu : 0;
        t = (uintptr_t) (((uint64_t) hi << 32) | lo);
        *pattern = "push+ret";
    }
#elif defined(__aarch64__)
    uint32_t w[8];
    memcpy(w, code, sizeof w);
    int o = (w[0] & 0xFFFFF01F) == 0xD503201F ? 1 : 0; /* hint: bti / paciasp */
    const uint32_t *i = w + o;
    uintptr_t pc = p + 4 * (uintptr_t) o;
    if ((i[0] & 0xFC000000) == 0x14000000) { /* b imm26 */
        t = pc + (uintptr_t) ((int64_t) ((int32_t) (i[0] << 6) >> 6) * 4);
        *pattern = "b imm26";
    } else if ((i[0] & 0xFF000000) == 0x58000000 && i[1] == (0xD61F0000 | ((i[0] & 31) << 5))) {
        uintptr_t lit = pc + (uintptr_t) ((int64_t) ((int32_t) (i[0] << 8) >> 13) * 4); /* ldr xN, lit; br xN */
        if ((r = read_mem(lit, &t, 8))) return r;
        *pattern = "ldr literal+br";
    } else if ((i[0] & 0x9F000000) == 0x90000000 && (i[1] & 0xFFC00000) == 0x91000000
            && i[2] == (0xD61F0000 | ((i[1] & 31) << 5))) { /* adrp xN; add xN, xN, #imm; br xN */
        uint64_t imm = (uint64_t) (((i[0] >> 5) & 0x7FFFF) << 2 | ((i[0] >> 29) & 3));
        t = (pc & ~(uintptr_t) 0xFFF) + (uintptr_t) (((int64_t) (imm << 43) >> 43) * 4096) + ((i[1] >> 10) & 0xFFF);
        *pattern = "adrp+add+br";
    }
#else
    return -ENOSYS;
#endif
    *target = t;
    return t ? !same_module(p, t) : 0;
}

#endif
