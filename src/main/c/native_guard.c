/*
 * native_guard: JNI side of com.torsatec.guard.NativeGuard. Every call answers the JSON envelope
 * that guard/JsonEnvelope.java parses: version, abi, coverage (complete / partial / none),
 * truncated, summary, records, errors. A record is a risk through risk / hooked /
 * duplicate_conflict set to true.
 */
#include "native_common.h"
#include <arpa/inet.h>
#include <ctype.h>
#include <dirent.h>
#include <netinet/in.h>
#include <poll.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/syscall.h>

#define FN(name) Java_com_torsatec_guard_NativeGuard_##name
#define GUARD_VERSION "1.0.0"
#define RECORDS_MAX (512 * 1024)
#define GONE(x) ((x) == ENOENT || (x) == ENOTDIR)
#define DENIED(x) ((x) == EACCES || (x) == EPERM)

typedef struct { buf rec, err; int nrec, nerr, truncated, done, failed; } envelope;

static void json_str(buf *b, const char *s) {
    buf_add(b, "\"", 1);
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
        if (*p == '"' || *p == '\\') { char e[2] = {'\\', (char) *p}; buf_add(b, e, 2); }
        else if (*p < 0x20) buf_printf(b, "\\u%04x", *p);
        else buf_add(b, (const char *) p, 1);
    }
    buf_add(b, "\"", 1);
}

/* Appends `,"key":"value"` to a record under construction. */
static void field(buf *r, const char *key, const char *value) {
    buf_printf(r, ",\"%s\":", key);
    json_str(r, value);
}

/* Adds a finished record; past the size budget only risk records are kept and truncated is set. */
static void add_record(envelope *e, buf *r, int risk) {
    if (!risk && e->rec.n + r->n + 2 > RECORDS_MAX) e->truncated = 1;
    else {
        if (e->nrec++) buf_add(&e->rec, ",", 1);
        buf_add(&e->rec, "{", 1);
        buf_add(&e->rec, r->p + 1, r->n - 1); /* drop the leading comma of the first field */
        buf_add(&e->rec, "}", 1);
    }
    r->n = 0;
}

static void add_error(envelope *e, const char *what, int err) {
    char m[768];
    snprintf(m, sizeof m, "%s: %s", what, strerror(err));
    if (e->nerr++) buf_add(&e->err, ",", 1);
    json_str(&e->err, m);
    e->failed++;
}

/* complete: every part answered; partial: some did; none: nothing could be checked. */
static jstring finish(JNIEnv *env, envelope *e, buf *summary) {
    const char *coverage = !e->done ? "none" : e->failed || e->truncated ? "partial" : "complete";
    buf b = {0};
    buf_printf(&b, "{\"version\":\"%s\",\"abi\":\"%s\",\"coverage\":\"%s\",\"truncated\":%s,\"summary\":{",
               GUARD_VERSION, ABI, coverage, e->truncated ? "true" : "false");
    if (summary->n) buf_add(&b, summary->p + 1, summary->n - 1);
    buf_puts(&b, "},\"records\":[");
    if (e->rec.p) buf_puts(&b, e->rec.p);
    buf_puts(&b, "],\"errors\":[");
    if (e->err.p) buf_puts(&b, e->err.p);
    buf_puts(&b, "]}");
    jstring s = to_jstring(env, b.p);
    free(b.p);
    free(e->rec.p);
    free(e->err.p);
    free(summary->p);
    return s;
}

/* Copies a Java String[] into C strings; null elements stay NULL. */
static char **strings(JNIEnv *env, jobjectArray a, jsize *n) {
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **out = calloc((size_t) *n + 1, sizeof *out);
    for (jsize i = 0; out && i < *n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        if (c) { out[i] = strdup(c); (*env)->ReleaseStringUTFChars(env, s, c); }
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    if (!out) *n = 0;
    return out;
}

static void free_strings(char **s, jsize n) {
    for (jsize i = 0; s && i < n; i++) free(s[i]);
    free(s);
}

JNIEXPORT jstring JNICALL FN(nativeGetGuardVersion)(JNIEnv *env, jclass cls) {
    envelope e = {0};
    buf sum = {0};
    e.done = 1;
    buf_puts(&sum, ",\"library\":\"native_guard\",\"version\":\"" GUARD_VERSION "\"");
    return finish(env, &e, &sum);
}

/*
 * Reads each property file and reports every line whose key ends with one of the suffixes
 * (kind "file", state "found", key, value, source); a key seen before with another value is
 * marked duplicate_conflict. The property service's own values come as one record of kind
 * "property_service"; without bionic's property service that part is an error.
 */
JNIEXPORT jstring JNICALL FN(nativeReadPropertyFiles)(JNIEnv *env, jclass cls, jobjectArray names, jobjectArray suffixes) {
    envelope e = {0};
    buf r = {0}, sum = {0}, seen = {0};
    jsize nf, nk;
    char **files = strings(env, names, &nf), **keys = strings(env, suffixes, &nk);
    int found = 0, conflicts = 0;
    for (jsize f = 0; f < nf; f++) {
        if (!files[f]) continue;
        buf text = {0};
        int err = -read_file(files[f], &text);
        buf_puts(&r, ",\"kind\":\"file\"");
        field(&r, "path", files[f]);
        if (err) {
            field(&r, "state", GONE(err) ? "missing" : DENIED(err) ? "denied" : "error");
            if (!GONE(err)) add_error(&e, files[f], err);
            add_record(&e, &r, 0);
            free(text.p);
            continue;
        }
        e.done++;
        field(&r, "state", "read");
        add_record(&e, &r, 0);
        for (char *save, *line = strtok_r(text.p, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
            while (isspace((unsigned char) *line)) line++;
            char *eq = strchr(line, '=');
            if (*line == '#' || !eq) continue;
            char *end = eq;
            while (end > line && isspace((unsigned char) end[-1])) end--;
            *end = 0;
            char *value = eq + 1;
            while (isspace((unsigned char) *value)) value++;
            for (end = value + strlen(value); end > value && isspace((unsigned char) end[-1]); end--) *(end - 1) = 0;
            size_t kl = strlen(line);
            for (jsize k = 0; k < nk; k++) {
                size_t sl = keys[k] ? strlen(keys[k]) : 0;
                if (!sl || kl < sl || strcmp(line + kl - sl, keys[k])) continue;
                /* seen holds "\nkey=value\n" lines of earlier hits */
                buf want = {0};
                buf_printf(&want, "\n%s=", line);
                char *prev = seen.p ? strstr(seen.p, want.p) : NULL;
                int conflict = 0;
                if (prev) {
                    prev += want.n;
                    size_t vl = strcspn(prev, "\n");
                    conflict = vl != strlen(value) || strncmp(prev, value, vl);
                }
                else { buf_add(&seen, want.p, want.n); buf_puts(&seen, value); buf_puts(&seen, "\n"); }
                free(want.p);
                buf_puts(&r, ",\"kind\":\"file\"");
                field(&r, "source", files[f]);
                field(&r, "key", line);
                field(&r, "value", value);
                field(&r, "state", "found");
                if (conflict) buf_puts(&r, ",\"duplicate_conflict\":true,\"verdict\":\"conflict\"");
                add_record(&e, &r, conflict);
                found++;
                conflicts += conflict;
                break;
            }
        }
        free(text.p);
    }
    int (*get)(const char *, char *) = (int (*)(const char *, char *)) dlsym(RTLD_DEFAULT, "__system_property_get");
    if (get) {
        e.done++;
        buf_puts(&r, ",\"kind\":\"property_service\",\"state\":\"found\",\"property_service\":{");
        for (jsize k = 0, first = 1; k < nk; k++) {
            char value[92] = "";
            if (!keys[k]) continue;
            get(keys[k], value);
            if (!first) buf_puts(&r, ",");
            first = 0;
            json_str(&r, keys[k]);
            buf_puts(&r, ":");
            json_str(&r, value);
        }
        buf_puts(&r, "}");
        add_record(&e, &r, 0);
    } else {
        add_error(&e, "property service (__system_property_get)", ENOSYS);
    }
    buf_printf(&sum, ",\"files\":%d,\"keys\":%d,\"found\":%d,\"duplicate_conflicts\":%d,\"property_service\":%s",
               (int) nf, (int) nk, found, conflicts, get ? "true" : "false");
    free_strings(files, nf);
    free_strings(keys, nk);
    free(r.p);
    free(seen.p);
    return finish(env, &e, &sum);
}

/*
 * Looks for each path with stat(), access() and a direct openat syscall (O_PATH). State found
 * (risk true) when any of them sees it, missing when all say ENOENT/ENOTDIR, else denied / error;
 * stat / access / openat hold 0 or the errno.
 */
JNIEXPORT jstring JNICALL FN(nativeProbePaths)(JNIEnv *env, jclass cls, jobjectArray paths) {
    envelope e = {0};
    buf r = {0}, sum = {0};
    jsize n;
    char **p = strings(env, paths, &n);
    int found = 0, missing = 0;
    for (jsize i = 0; i < n; i++) {
        if (!p[i]) continue;
        struct stat st;
        int s = stat(p[i], &st) == 0 ? 0 : errno;
        int a = access(p[i], F_OK) == 0 ? 0 : errno;
        long fd = syscall(SYS_openat, AT_FDCWD, p[i], O_PATH | O_CLOEXEC);
        int o = fd >= 0 ? 0 : errno;
        if (fd >= 0) close((int) fd);
        int hit = !s || !a || !o;
        const char *state = hit ? "found" : GONE(s) && GONE(a) && GONE(o) ? "missing"
                : DENIED(s) || DENIED(a) || DENIED(o) ? "denied" : "error";
        field(&r, "path", p[i]);
        field(&r, "state", state);
        buf_printf(&r, ",\"risk\":%s,\"stat\":%d,\"access\":%d,\"openat\":%d", hit ? "true" : "false", s, a, o);
        if (!s) buf_printf(&r, ",\"mode\":\"%o\",\"size\":%lld,\"executable\":%s", (unsigned) st.st_mode,
                           (long long) st.st_size, access(p[i], X_OK) == 0 ? "true" : "false");
        add_record(&e, &r, hit);
        if (hit || !strcmp(state, "missing")) e.done++;
        else add_error(&e, p[i], s ? s : a ? a : o);
        found += hit;
        missing += !strcmp(state, "missing");
    }
    buf_printf(&sum, ",\"paths\":%d,\"found\":%d,\"missing\":%d,\"unresolved\":%d", (int) n, found, missing, e.failed);
    free_strings(p, n);
    free(r.p);
    return finish(env, &e, &sum);
}

/*
 * Same rule as fix/Rules.matchesProcessKeyword: a case-insensitive substring, except "apd", which
 * must be the whole file name of the command's first word.
 */
static int keyword_match(const char *text, const char *needle) {
    if (!needle || !*needle) return 0;
    if (strcasecmp(needle, "apd")) return strcasestr(text, needle) != NULL;
    size_t end = strcspn(text, " \t\r\n\v\f"), start = end;
    while (start > 0 && text[start - 1] != '/') start--;
    return end - start == 3 && !strncasecmp(text + start, "apd", 3);
}

/*
 * One record per visible /proc/<pid>: pid, uid, process (argv[0] or comm), comm, cmdline, and
 * risk with the keyword matched when comm or cmdline matches a needle.
 */
JNIEXPORT jstring JNICALL FN(nativeScanProcesses)(JNIEnv *env, jclass cls, jobjectArray needles) {
    envelope e = {0};
    buf r = {0}, sum = {0};
    jsize nk;
    char **keys = strings(env, needles, &nk);
    int count = 0, matched = 0;
    DIR *d = opendir("/proc");
    if (!d) add_error(&e, "/proc", errno);
    for (struct dirent *de; d && (de = readdir(d));) {
        if (!isdigit((unsigned char) de->d_name[0]) || strspn(de->d_name, "0123456789") != strlen(de->d_name)) continue;
        char path[300];
        buf status = {0}, cmd = {0};
        snprintf(path, sizeof path, "/proc/%s/status", de->d_name);
        int err = -read_file(path, &status);
        if (err == ENOENT || err == ESRCH) { free(status.p); continue; } /* exited meanwhile */
        buf_printf(&r, ",\"pid\":%s", de->d_name);
        if (err) {
            buf_puts(&r, ",\"state\":\"denied\"");
            add_record(&e, &r, 0);
            add_error(&e, path, err);
            free(status.p);
            continue;
        }
        char comm[64] = "";
        int uid = -1;
        char *t = strstr(status.p, "Name:");
        if (t) sscanf(t + 5, " %63[^\n]", comm);
        t = strstr(status.p, "\nUid:");
        if (t) sscanf(t + 5, "%d", &uid);
        snprintf(path, sizeof path, "/proc/%s/cmdline", de->d_name);
        read_file(path, &cmd);
        const char *argv0 = cmd.p && cmd.p[0] ? cmd.p : comm;
        char *process = strdup(argv0);
        for (size_t i = 0; i + 1 < cmd.n; i++) if (!cmd.p[i]) cmd.p[i] = ' ';
        const char *cmdline = cmd.p ? cmd.p : "";
        const char *hit = NULL;
        for (jsize k = 0; k < nk && !hit; k++)
            if (keyword_match(comm, keys[k]) || keyword_match(cmdline, keys[k])) hit = keys[k];
        buf_printf(&r, ",\"uid\":%d", uid);
        field(&r, "process", process ? process : comm);
        field(&r, "comm", comm);
        field(&r, "cmdline", cmdline);
        field(&r, "state", "visible");
        buf_printf(&r, ",\"risk\":%s", hit ? "true" : "false");
        if (hit) { field(&r, "matched", hit); field(&r, "verdict", "risk"); }
        add_record(&e, &r, hit != NULL);
        e.done++;
        count++;
        matched += hit != NULL;
        free(process);
        free(status.p);
        free(cmd.p);
    }
    if (d) closedir(d);
    buf_printf(&sum, ",\"processes\":%d,\"matched\":%d,\"unreadable\":%d", count, matched, e.failed);
    free_strings(keys, nk);
    free(r.p);
    return finish(env, &e, &sum);
}

static int wanted_port(const jint *ports, jsize n, int port) {
    for (jsize i = 0; i < n; i++) if (ports[i] == port) return 1;
    return 0;
}

/*
 * Listening TCP sockets from /proc/net/tcp and tcp6 (kind "listen", risk when the port is asked
 * for), then a connect() to 127.0.0.1 on each asked port (kind "active_probe", connected, risk
 * when it connected). summary.active_probe_attempted counts the probes that got an answer.
 */
JNIEXPORT jstring JNICALL FN(nativeScanSockets)(JNIEnv *env, jclass cls, jintArray portArray) {
    envelope e = {0};
    buf r = {0}, sum = {0};
    jsize n = portArray ? (*env)->GetArrayLength(env, portArray) : 0;
    jint *ports = calloc((size_t) n + 1, sizeof *ports);
    if (n && ports) (*env)->GetIntArrayRegion(env, portArray, 0, n, ports);
    int listeners = 0, attempted = 0, connected = 0;
    static const char *tables[] = {"/proc/net/tcp", "/proc/net/tcp6"};
    for (int v = 0; v < 2; v++) {
        buf text = {0};
        int err = -read_file(tables[v], &text);
        if (err) { add_error(&e, tables[v], err); free(text.p); continue; }
        e.done++;
        for (char *save, *line = strtok_r(text.p, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
            char addr[33], ip[INET6_ADDRSTRLEN] = "";
            unsigned port, st, uid;
            unsigned long inode;
            if (sscanf(line, " %*d: %32[0-9A-Fa-f]:%X %*s %X %*s %*s %*s %u %*d %lu", addr, &port, &st, &uid, &inode) != 5
                    || st != 0x0A) continue;
            uint32_t w[4] = {0};
            for (int i = 0; i < (v ? 4 : 1); i++) {
                char part[9] = "";
                memcpy(part, addr + 8 * i, 8);
                w[i] = (uint32_t) strtoul(part, NULL, 16); /* the kernel prints each 32-bit word in host order */
            }
            inet_ntop(v ? AF_INET6 : AF_INET, w, ip, sizeof ip);
            int risk = wanted_port(ports, n, (int) port);
            buf_puts(&r, ",\"kind\":\"listen\"");
            field(&r, "proto", v ? "tcp6" : "tcp");
            field(&r, "address", ip);
            buf_printf(&r, ",\"port\":%u,\"uid\":%u,\"inode\":%lu,\"state\":\"listen\",\"risk\":%s", port, uid, inode, risk ? "true" : "false");
            add_record(&e, &r, risk);
            listeners++;
        }
        free(text.p);
    }
    for (jsize i = 0; i < n; i++) {
        struct sockaddr_in sa = {0};
        sa.sin_family = AF_INET;
        sa.sin_port = htons((uint16_t) ports[i]);
        sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        int fd = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0), err = 0;
        if (fd < 0) err = errno;
        else if (connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) {
            err = errno;
            if (err == EINPROGRESS) {
                struct pollfd pfd = {fd, POLLOUT, 0};
                socklen_t len = sizeof err;
                if (poll(&pfd, 1, 500) == 1) getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
                else err = ETIMEDOUT;
            }
        }
        if (fd >= 0) close(fd);
        int answered = fd >= 0 && (!err || err == ECONNREFUSED || err == ETIMEDOUT);
        buf_printf(&r, ",\"kind\":\"active_probe\",\"address\":\"127.0.0.1\",\"port\":%d,\"connected\":%s,\"risk\":%s",
                   (int) ports[i], err ? "false" : "true", err ? "false" : "true");
        field(&r, "state", !err ? "open" : err == ECONNREFUSED ? "closed" : err == ETIMEDOUT ? "timeout"
                : DENIED(err) ? "denied" : "error");
        add_record(&e, &r, !err);
        if (answered) { e.done++; attempted++; } else add_error(&e, "connect 127.0.0.1", err);
        connected += !err;
    }
    buf_printf(&sum, ",\"listeners\":%d,\"active_probe_attempted\":%d,\"active_probe_connected\":%d", listeners, attempted, connected);
    free(ports);
    free(r.p);
    return finish(env, &e, &sum);
}

/*
 * Resolves each function with dlsym and compares its first instruction with inline-hook jump
 * patterns (check_hook). State clean / hooked (hooked true) / absent (not exported here) / error.
 */
JNIEXPORT jstring JNICALL FN(nativeCheckSelfHooks)(JNIEnv *env, jclass cls, jobjectArray functions) {
    envelope e = {0};
    buf r = {0}, sum = {0};
    jsize n;
    char **f = strings(env, functions, &n);
    int hooked = 0, absent = 0;
    for (jsize i = 0; i < n; i++) {
        if (!f[i]) continue;
        void *fn = dlsym(RTLD_DEFAULT, f[i]);
        field(&r, "symbol", f[i]);
        if (!fn) {
            buf_puts(&r, ",\"state\":\"absent\",\"hooked\":false");
            add_record(&e, &r, 0);
            absent++;
            continue;
        }
        unsigned char code[32];
        const char *pattern;
        uintptr_t target;
        int h = check_hook(fn, code, &pattern, &target);
        Dl_info info;
        buf_printf(&r, ",\"address\":\"%p\"", fn);
        if (dladdr(fn, &info) && info.dli_fname) field(&r, "module", info.dli_fname);
        if (h < 0) {
            buf_puts(&r, ",\"state\":\"error\",\"hooked\":false");
            add_record(&e, &r, 0);
            add_error(&e, f[i], -h);
            continue;
        }
        buf_puts(&r, ",\"bytes\":\"");
        for (int b = 0; b < 16; b++) buf_printf(&r, "%02x", code[b]);
        buf_puts(&r, "\"");
        field(&r, "pattern", pattern);
        if (target) {
            buf_printf(&r, ",\"target\":\"%p\"", (void *) target);
            field(&r, "target_module", dladdr((void *) target, &info) && info.dli_fname ? info.dli_fname : "anonymous");
        }
        buf_printf(&r, ",\"state\":\"%s\",\"hooked\":%s", h ? "hooked" : "clean", h ? "true" : "false");
        if (h) field(&r, "verdict", "hooked");
        add_record(&e, &r, h);
        e.done++;
        hooked += h;
    }
    buf_printf(&sum, ",\"functions\":%d,\"hooked\":%d,\"absent\":%d,\"unreadable\":%d", (int) n, hooked, absent, e.failed);
    free_strings(f, n);
    free(r.p);
    return finish(env, &e, &sum);
}
