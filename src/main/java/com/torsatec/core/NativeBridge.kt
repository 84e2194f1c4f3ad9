package com.torsatec.core

/**
 * Native detector bridge.
 * Provides JNI interface to the native detection library.
 */
object NativeBridge {

    /**
     * Stays false until init succeeds. Every safe wrapper checks it first, so calls made before
     * init return their fallback without touching native code.
     */
    var isLoaded: Boolean = false
        private set

    /** Error message if library loading failed, null otherwise */
    var loadError: String? = null
        private set

    /**
     * Calling again retries the load, and loadError is cleared on success.
     */
    fun init() {
        try {
            System.loadLibrary("native_detector")
            isLoaded = true
            loadError = null
        } catch (e: Throwable) {
            isLoaded = false
            // The exception message can be null, so a fixed text is stored instead.
            loadError = e.message ?: "Unknown error loading native library"
        }
    }

    // ---- API: Get native version ----

    /**
     * Returns the native library version string.
     */
    @JvmStatic
    external fun nativeGetVersion(): String

    // ---- File system access ----

    /**
     * Check if a file path is accessible.
     * @param path The absolute file path to check
     * @return true if the path is accessible
     */
    @JvmStatic
    external fun nativeAccessCheck(path: String): Boolean

    /**
     * Check if a file path exists using stat.
     * @param path The absolute file path to check
     * @return true if the path exists
     */
    @JvmStatic
    external fun nativeStatCheck(path: String): Boolean

    /**
     * Open a file through a direct syscall.
     * The returned fd must be closed by calling nativeCloseFd().
     * @param path The absolute file path to open
     * @return File descriptor (>= 0) or error code (< 0)
     */
    @JvmStatic
    external fun nativeDirectSyscallOpen(path: String): Int

    /**
     * Takes a descriptor returned by nativeDirectSyscallOpen.
     */
    @JvmStatic
    external fun nativeCloseFd(fd: Int)

    // ---- File reading ----

    /**
     * Read the process memory maps.
     * @return File contents as string
     */
    @JvmStatic
    external fun nativeReadMaps(): String

    /**
     * Read the loaded kernel modules list.
     * @return File contents as string
     */
    @JvmStatic
    external fun nativeReadModules(): String

    /**
     * Read the process mount info.
     * @return File contents as string
     */
    @JvmStatic
    external fun nativeReadMountInfo(): String

    // ---- System properties ----

    /**
     * Get a system property value.
     * @param name The property name
     * @return Property value
     */
    @JvmStatic
    external fun nativeReadProperty(name: String): String

    // ---- Inline hook detection ----

    /**
     * Check if a function might have been inline-hooked.
     * @param funcName Name of the function to check
     * @return true if a hook was detected
     */
    @JvmStatic
    external fun nativeCheckInlineHook(funcName: String): Boolean

    // ---- Binder hook detection ----

    /**
     * Check if the Binder driver appears hooked.
     * @return Result string describing the check outcome
     */
    @JvmStatic
    external fun nativeCheckBinderHook(): String

    // ---- Injection detection ----

    /**
     * Check for code injection into the process.
     * @return Result string describing the check outcome
     */
    @JvmStatic
    external fun nativeCheckInjection(): String

    // ---- SELinux detection ----

    /**
     * Check the SELinux policy status.
     * @return Result string with SELinux status info
     */
    @JvmStatic
    external fun nativeCheckSELinuxPolicy(): String

    // ---- In-memory DEX detection ----

    /**
     * Check for in-memory DEX regions.
     * @return Count reported by the native check
     */
    @JvmStatic
    external fun nativeCheckInMemoryDex(): Int

    // ---- Debugger detection ----

    /**
     * Check if a debugger is attached.
     * @return Result string describing the check outcome
     */
    @JvmStatic
    external fun nativeCheckDebugger(): String

    // ---- Safe wrappers ----

    /**
     * Safe wrapper: returns false if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeAccessCheck(path: String): Boolean {
        // Catching Throwable also covers a missing native symbol after a successful load. False
        // here means either "not accessible" or "check unavailable"; read isLoaded to tell them
        // apart.
        return try { if (!isLoaded) false else nativeAccessCheck(path) }
        catch (_: Throwable) { false }
    }

    /**
     * Safe wrapper: returns false if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeStatCheck(path: String): Boolean {
        return try { if (!isLoaded) false else nativeStatCheck(path) }
        catch (_: Throwable) { false }
    }

    /**
     * Safe wrapper: returns -1 if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeDirectSyscallOpen(path: String): Int {
        // The -1 fallback lies in the error range (< 0), so callers treat an unavailable library
        // like a failed open. There is then no descriptor to close.
        return try { if (!isLoaded) -1 else nativeDirectSyscallOpen(path) }
        catch (_: Throwable) { -1 }
    }

    /**
     * Safe wrapper: does nothing if native library is not loaded or fd is negative.
     * Failures are returned as a failed Result.
     */
    @JvmStatic
    fun safeCloseFd(fd: Int): Result<Unit> {
        // A negative fd or an unloaded library skips the call and yields a successful Result. A
        // native failure is returned inside the Result instead of being thrown.
        return runCatching { if (isLoaded && fd >= 0) nativeCloseFd(fd) }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeReadMaps(): String {
        // An empty string means both "no data" and "library unavailable", the same as reading an
        // empty file.
        return try { if (!isLoaded) "" else nativeReadMaps() }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeReadModules(): String {
        return try { if (!isLoaded) "" else nativeReadModules() }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeReadMountInfo(): String {
        return try { if (!isLoaded) "" else nativeReadMountInfo() }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeReadProperty(name: String): String {
        // An unset property and an unavailable library both give "".
        return try { if (!isLoaded) "" else nativeReadProperty(name) }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns false if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeCheckInlineHook(funcName: String): Boolean {
        return try { if (!isLoaded) false else nativeCheckInlineHook(funcName) }
        catch (_: Throwable) { false }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeCheckBinderHook(): String {
        return try { if (!isLoaded) "" else nativeCheckBinderHook() }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeCheckInjection(): String {
        return try { if (!isLoaded) "" else nativeCheckInjection() }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeCheckSELinuxPolicy(): String {
        return try { if (!isLoaded) "" else nativeCheckSELinuxPolicy() }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns 0 if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeCheckInMemoryDex(): Int {
        // The 0 fallback matches a run that found no regions.
        return try { if (!isLoaded) 0 else nativeCheckInMemoryDex() }
        catch (_: Throwable) { 0 }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeCheckDebugger(): String {
        return try { if (!isLoaded) "" else nativeCheckDebugger() }
        catch (_: Throwable) { "" }
    }

    /**
     * Safe wrapper: returns empty string if native library is not loaded or the call fails.
     */
    @JvmStatic
    fun safeGetVersion(): String {
        return try { if (!isLoaded) "" else nativeGetVersion() }
        catch (_: Throwable) { "" }
    }
}
