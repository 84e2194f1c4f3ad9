/*
 * Declares the JNI entry points of the native_guard library loaded by NativeRuntime.
 * nativeGetGuardVersion serves as its readiness check, and JsonEnvelope parses the
 * nativeProbePaths output.
 */
package com.torsatec.guard;

public final class NativeGuard {
    private NativeGuard() {}

    public static native String nativeGetGuardVersion();
    public static native String nativeReadPropertyFiles(String[] names, String[] suffixes);
    public static native String nativeProbePaths(String[] paths);
    public static native String nativeScanProcesses(String[] needles);
    public static native String nativeScanSockets(int[] ports);
    public static native String nativeCheckSelfHooks(String[] functions);
}
