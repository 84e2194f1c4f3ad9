package com.torsatec.guard;

import java.util.Set;

final class GuardConstants {
    static final String[] PROCESS_KEYWORDS = {
            "bin.mt.plus", "bin.mt.plus.canary", "bin.mt.plus.pro",
            "bin.mt.plus.mtz", "mtmanager", "mt manager", "frida",
            "magisk", "zygisk", "ksud", "kernelsu", "apatch", "apd",
            "lspd", "lsposed", "rezygisk", "xposed", "substrate",
            "riru", "gdb", "lldb", "android_server"
    };
    static final String[] MT_PATHS = {
            "/storage/emulated/0/MT2",
            "/storage/emulated/0/Android/data/bin.mt.plus",
            "/data/user/0/bin.mt.plus",
            "/data/data/bin.mt.plus",
            "/data/user_de/0/bin.mt.plus",
            "/data/misc/profiles/cur/0/bin.mt.plus",
            "/storage/emulated/0/Android/data/bin.mt.plus.canary",
            "/data/user/0/bin.mt.plus.canary",
            "/data/data/bin.mt.plus.canary",
            "/data/user_de/0/bin.mt.plus.canary",
            "/data/misc/profiles/cur/0/bin.mt.plus.canary",
            "/storage/emulated/0/Android/data/bin.mt.plus.pro",
            "/data/user/0/bin.mt.plus.pro",
            "/data/data/bin.mt.plus.pro",
            "/data/user_de/0/bin.mt.plus.pro",
            "/data/misc/profiles/cur/0/bin.mt.plus.pro",
            "/storage/emulated/0/Android/data/bin.mt.plus.mtz",
            "/data/user/0/bin.mt.plus.mtz",
            "/data/data/bin.mt.plus.mtz",
            "/data/user_de/0/bin.mt.plus.mtz",
            "/data/misc/profiles/cur/0/bin.mt.plus.mtz"
    };

    private GuardConstants() {}

    static void addMtPath(String path, String key, Set<String> detected, Set<String> legacy) {
        if (path == null || path.length() == 0) return;
        // Paths under the shared-storage MT2 prefix go to legacy; all others go to detected. Both
        // store "key=path", and the sets drop duplicates. Null or empty paths are ignored.
        if (path.startsWith("/storage/emulated/0/MT2")) legacy.add(key + '=' + path);
        else detected.add(key + '=' + path);
    }

    static boolean shouldEmitMtPass(boolean acknowledged, boolean detected, boolean whitelisted) {
        // A PASS is emitted only for a whitelisted case with nothing detected and no
        // acknowledgement.
        return !acknowledged && !detected && whitelisted;
    }

    static boolean shouldEmitNetwork(boolean tcpProxy, boolean httpProxy) {
        return tcpProxy || httpProxy;
    }
}
