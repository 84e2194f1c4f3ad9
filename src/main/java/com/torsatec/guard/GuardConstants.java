/*
 * Holds the keyword and path lists used by the guard checks, plus three small predicates.
 * addMtPath sorts found paths into a shared-storage set or a private-path set. The other two
 * helpers decide whether the path check emits a PASS and whether a network item is emitted at all.
 */
package com.torsatec.guard;

import java.util.Set;

final class GuardConstants {
    /**
     * Lowercase name fragments, including dotted package names and names containing spaces.
     */
    static final String[] PROCESS_KEYWORDS = {
            "bin.mt.plus", "bin.mt.plus.canary", "bin.mt.plus.pro",
            "bin.mt.plus.mtz", "mtmanager", "mt manager", "frida",
            "magisk", "zygisk", "ksud", "kernelsu", "apatch", "apd",
            "lspd", "lsposed", "rezygisk", "xposed", "substrate",
            "riru", "gdb", "lldb", "android_server"
    };
    /**
     * One shared-storage folder, plus each of the four package names under five locations (app
     * external data, /data/user/0, /data/data, /data/user_de/0 and the profile directory), for 21
     * entries.
     */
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

    static void addMtPath(String path, String source, Set<String> privatePaths, Set<String> sharedDirectory) {
        if (path == null || path.length() == 0) return;
        // Paths under the shared-storage MT2 prefix go to sharedDirectory; all others go to
        // privatePaths. Both store "source=path", and the sets drop duplicates. Null or empty
        // paths are ignored.
        if (path.startsWith("/storage/emulated/0/MT2")) sharedDirectory.add(source + '=' + path);
        else privatePaths.add(source + '=' + path);
    }

    static boolean shouldEmitMtPass(boolean risk, boolean pathClues, boolean completed) {
        // A PASS is emitted only when some source completed, with no risk and no path clue.
        return !risk && !pathClues && completed;
    }

    /**
     * A network item is emitted when the networks were read, or when evidence turned up even
     * though they were not read.
     */
    static boolean shouldEmitNetwork(boolean networksRead, boolean evidenceFound) {
        return networksRead || evidenceFound;
    }
}
