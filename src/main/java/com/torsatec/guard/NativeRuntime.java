/*
 * Loads the two native libraries once per process and records whether each is usable. NativeBridge
 * loads through its own init; native_guard needs System.loadLibrary to succeed and a non-empty
 * nativeGetGuardVersion call. Detectors read the volatile flags through the static getters, and
 * the error getters report why a load failed.
 */
package com.torsatec.guard;

import android.content.Context;

import com.torsatec.core.NativeBridge;

public final class NativeRuntime {
    private static volatile boolean attempted;
    private static volatile boolean libraryLoaded;
    private static volatile boolean guardReady;
    private static volatile String libraryError;
    private static volatile String guardError;

    private NativeRuntime() {}

    public static void ensureInitialized(Context ignored) { init(); }

    /**
     * Synchronized, with attempted set before any loading, so repeated or concurrent calls load at
     * most once and a failed load is never retried.
     */
    public static synchronized void init() {
        if (attempted) return;
        attempted = true;
        try {
            NativeBridge.INSTANCE.init();
            libraryLoaded = NativeBridge.INSTANCE.isLoaded();
            libraryError = NativeBridge.INSTANCE.getLoadError();
        } catch (Throwable t) {
            libraryLoaded = false;
            libraryError = describe(t);
        }

        // Runs even if NativeBridge failed, since the guard library loads independently.
        try {
            System.loadLibrary("native_guard");
        } catch (Throwable t) {
            guardReady = false;
            guardError = describe(t);
            return;
        }

        try {
            String version = NativeGuard.nativeGetGuardVersion();
            // Loading alone does not set guardReady: a real JNI call must return text, and an
            // empty answer is recorded as a failure.
            if (version == null || version.trim().isEmpty()) throw new UnsatisfiedLinkError("nativeGetGuardVersion returned empty");
            guardReady = true;
            guardError = null;
        } catch (Throwable t) {
            guardReady = false;
            guardError = describe(t);
        }
    }

    public static boolean isLibraryLoaded() { return libraryLoaded; }
    public static boolean isGuardReady() { return guardReady; }
    /**
     * Both error getters return "unknown" whenever no error text was stored.
     */
    public static String getLibraryError() { return libraryError == null ? "unknown" : libraryError; }
    public static String getGuardError() { return guardError == null ? "unknown" : guardError; }

    private static String describe(Throwable t) {
        String message = t.getMessage();
        return t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
