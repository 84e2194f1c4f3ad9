/*
 * native_detector: JNI side of com.torsatec.core.NativeBridge. The Kotlin externals are
 * @JvmStatic members of an object, so they are static natives (second argument jclass).
 */
#include "native_common.h"
#include <ctype.h>
#include <link.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/xattr.h>

#define FN(name) Java_com_torsatec_core_NativeBridge_##name

/* Lowercase substrings of loaded module paths that name known injection tools. */
static const char *INJECTION_KEYWORDS[] = {
    "frida", "xposed", "substrate", "zygisk", "riru", "lsposed", "lspd", "linjector",
    "libinject", "libcydia", "libdiva", "gum-js-loop", "magisk", "kernelsu", "apatch", "/data/local/tmp"
};

static jstring file_text(JNIEnv *env, const char *path) {
    buf b = {0};
    read_file(path, &b);
    jstring s = to_jstring(env, b.p ? b.p : "");
    free(b.p);
    return s;
}

JNIEXPORT jstring JNICALL FN(nativeGetVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "native_detector 1.0.0 (" ABI ")");
}

JNIEXPORT jboolean JNICALL FN(nativeAccessCheck)(JNIEnv *env, jclass cls, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (!p) return JNI_FALSE;
    int ok = access(p, F_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeStatCheck)(JNIEnv *env, jclass cls, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (!p) return JNI_FALSE;
    struct stat st;
    int ok = stat(p, &st) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* openat through syscall(), past any libc hook; returns the fd or -errno. */
JNIEXPORT jint JNICALL FN(nativeDirectSyscallOpen)(JNIEnv *env, jclass cls, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (!p) return -EINVAL;
    long fd = syscall(SYS_openat, AT_FDCWD, p, O_RDONLY | O_CLOEXEC);
    int err = errno;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fd < 0 ? -err : (jint) fd;
}

JNIEXPORT void JNICALL FN(nativeCloseFd)(JNIEnv *env, jclass cls, jint fd) {
    if (fd >= 0) syscall(SYS_close, fd);
}

JNIEXPORT jstring JNICALL FN(nativeReadMaps)(JNIEnv *env, jclass cls) {
    return file_text(env, "/proc/self/maps");
}

JNIEXPORT jstring JNICALL FN(nativeReadModules)(JNIEnv *env, jclass cls) {
    return file_text(env, "/proc/modules");
}

JNIEXPORT jstring JNICALL FN(nativeReadMountInfo)(JNIEnv *env, jclass cls) {
    return file_text(env, "/proc/self/mountinfo");
}

/* Asks the property service through bionic; without it (no Android) the answer is "" like an unset property. */
JNIEXPORT jstring JNICALL FN(nativeReadProperty)(JNIEnv *env, jclass cls, jstring name) {
    int (*get)(const char *, char *) = (int (*)(const char *, char *)) dlsym(RTLD_DEFAULT, "__system_property_get");
    char value[92] = "";
    const char *n = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    if (n) {
        if (get) get(n, value);
        (*env)->ReleaseStringUTFChars(env, name, n);
    }
    return to_jstring(env, value);
}

JNIEXPORT jboolean JNICALL FN(nativeCheckInlineHook)(JNIEnv *env, jclass cls, jstring funcName) {
    const char *n = funcName ? (*env)->GetStringUTFChars(env, funcName, NULL) : NULL;
    if (!n) return JNI_FALSE;
    void *fn = dlsym(RTLD_DEFAULT, n);
    (*env)->ReleaseStringUTFChars(env, funcName, n);
    unsigned char code[32];
    const char *pattern;
    uintptr_t target;
    return fn && check_hook(fn, code, &pattern, &target) == 1 ? JNI_TRUE : JNI_FALSE;
}

/*
 * Asks the activity service for its interface descriptor: "descriptor=<name>", or not_found /
 * activity_null / exception when binder or the service lookup is not there.
 */
JNIEXPORT jstring JNICALL FN(nativeCheckBinderHook)(JNIEnv *env, jclass cls) {
    if (access("/dev/binder", F_OK) != 0) return (*env)->NewStringUTF(env, "not_found:/dev/binder");
    jclass sm = (*env)->FindClass(env, "android/os/ServiceManager");
    jmethodID get = sm ? (*env)->GetStaticMethodID(env, sm, "getService", "(Ljava/lang/String;)Landroid/os/IBinder;") : NULL;
    jclass ib = get ? (*env)->FindClass(env, "android/os/IBinder") : NULL;
    jmethodID desc = ib ? (*env)->GetMethodID(env, ib, "getInterfaceDescriptor", "()Ljava/lang/String;") : NULL;
    if (!desc) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "not_found:ServiceManager");
    }
    jobject binder = (*env)->CallStaticObjectMethod(env, sm, get, (*env)->NewStringUTF(env, "activity"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "exception:getService");
    }
    if (!binder) return (*env)->NewStringUTF(env, "activity_null");
    jstring d = (jstring) (*env)->CallObjectMethod(env, binder, desc);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "exception:getInterfaceDescriptor");
    }
    const char *s = d ? (*env)->GetStringUTFChars(env, d, NULL) : NULL;
    buf b = {0};
    buf_puts(&b, "descriptor=");
    if (s) buf_puts(&b, s);
    if (s) (*env)->ReleaseStringUTFChars(env, d, s);
    jstring r = to_jstring(env, b.p);
    free(b.p);
    return r;
}

static int injection_module(struct dl_phdr_info *info, size_t size, void *data) {
    char lower[4096];
    size_t i = 0;
    if (!info->dlpi_name) return 0;
    for (; info->dlpi_name[i] && i < sizeof lower - 1; i++) lower[i] = (char) tolower((unsigned char) info->dlpi_name[i]);
    lower[i] = 0;
    for (size_t k = 0; k < sizeof INJECTION_KEYWORDS / sizeof *INJECTION_KEYWORDS; k++) {
        if (strstr(lower, INJECTION_KEYWORDS[k])) {
            buf_puts((buf *) data, info->dlpi_name);
            buf_puts((buf *) data, "\n");
            break;
        }
    }
    return 0;
}

/* Walks the linker's module list; one line per module naming a known injection tool, "" when none. */
JNIEXPORT jstring JNICALL FN(nativeCheckInjection)(JNIEnv *env, jclass cls) {
    buf b = {0};
    dl_iterate_phdr(injection_module, &b);
    jstring r = to_jstring(env, b.p ? b.p : "");
    free(b.p);
    return r;
}

/*
 * SELinux labels of the process and of paths Magisk labels as its own: "path=label" items joined by
 * ';', "magisk_label_detected" first when a label names Magisk; no_xattr= / denied= / error= /
 * empty= items mark labels that could not be read.
 */
JNIEXPORT jstring JNICALL FN(nativeCheckSELinuxPolicy)(JNIEnv *env, jclass cls) {
    static const char *paths[] = {
        "/system/bin/sh", "/sbin", "/sbin/su", "/debug_ramdisk", "/debug_ramdisk/su", "/data/adb",
        "/data/adb/magisk", "/system/bin/su", "/system/xbin/su", "/dev/socket"
    };
    buf out = {0}, ctx = {0};
    int magisk = 0;
    if (read_file("/proc/self/attr/current", &ctx) == 0 && ctx.n > 0) {
        while (ctx.n > 0 && (ctx.p[ctx.n - 1] == '\n' || ctx.p[ctx.n - 1] == 0)) ctx.p[--ctx.n] = 0;
        if (ctx.n > 0) buf_printf(&out, "context=%s", ctx.p);
        magisk |= strstr(ctx.p, "magisk") != NULL;
    }
    free(ctx.p);
    for (size_t i = 0; i < sizeof paths / sizeof *paths; i++) {
        char label[256];
        ssize_t r = getxattr(paths[i], "security.selinux", label, sizeof label - 1);
        int err = errno;
        if (r < 0 && (err == ENOENT || err == ENOTDIR)) continue;
        if (out.n) buf_puts(&out, ";");
        if (r > 0) {
            label[r] = 0;
            if (label[0]) buf_printf(&out, "%s=%s", paths[i], label); else buf_printf(&out, "empty=%s", paths[i]);
            magisk |= strstr(label, "magisk") != NULL;
        } else if (r == 0) {
            buf_printf(&out, "empty=%s", paths[i]);
        } else if (err == ENODATA || err == ENOTSUP) {
            buf_printf(&out, "no_xattr=%s", paths[i]);
        } else if (err == EACCES || err == EPERM) {
            buf_printf(&out, "denied=%s", paths[i]);
        } else {
            buf_printf(&out, "error=%s:%s", paths[i], strerror(err));
        }
    }
    if (!out.n) buf_puts(&out, "no_xattr:no labelled path");
    buf b = {0};
    if (magisk) buf_puts(&b, "magisk_label_detected;");
    buf_puts(&b, out.p);
    jstring s = to_jstring(env, b.p);
    free(out.p);
    free(b.p);
    return s;
}

/* Counts /proc/self/maps lines that map dex data from memory, with the rule LegacyNativeDetectors uses. */
JNIEXPORT jint JNICALL FN(nativeCheckInMemoryDex)(JNIEnv *env, jclass cls) {
    static const char *skip[] = {"memfd:jit", "jit-cache", "/apex/", "/system/", "/product/", "/vendor/"};
    static const char *dex[] = {"inmemorydexclassloader", "memfd:classes.dex", "memfd:dex", "dalvik-dex data"};
    buf b = {0};
    int count = 0;
    if (read_file("/proc/self/maps", &b) < 0) { free(b.p); return 0; }
    for (char *save, *line = strtok_r(b.p, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        for (char *c = line; *c; c++) *c = (char) tolower((unsigned char) *c);
        int skipped = 0, hit = strstr(line, "/data/local/tmp/") && strstr(line, ".dex");
        for (size_t i = 0; i < sizeof skip / sizeof *skip; i++) skipped |= strstr(line, skip[i]) != NULL;
        for (size_t i = 0; i < sizeof dex / sizeof *dex; i++) hit |= strstr(line, dex[i]) != NULL;
        count += hit && !skipped;
    }
    free(b.p);
    return count;
}

/* "TracerPid=N" from /proc/self/status, or "TracerPid=unknown" when it cannot be read. */
JNIEXPORT jstring JNICALL FN(nativeCheckDebugger)(JNIEnv *env, jclass cls) {
    buf b = {0};
    char out[64] = "TracerPid=unknown";
    if (read_file("/proc/self/status", &b) == 0) {
        char *t = strstr(b.p, "\nTracerPid:");
        int pid;
        if (t && sscanf(t + 11, "%d", &pid) == 1) snprintf(out, sizeof out, "TracerPid=%d", pid);
    }
    free(b.p);
    return (*env)->NewStringUTF(env, out);
}
