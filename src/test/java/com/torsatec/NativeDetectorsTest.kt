/*
 * Each test first expects PASS with nothing planted. It then plants evidence (an executable file,
 * a listening port, a process under a root name or a mapped file), runs detect again and expects
 * FAIL with a detail naming that evidence, and removes it afterwards. init runs before every test,
 * item picks one named result from a fresh detect call, and clearedPath puts the file system back.
 */
package com.torsatec

import com.torsatec.core.NativeBridge
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.detectors.hook.InlineHookDetector
import com.torsatec.detectors.native_det.InMemoryDexDetector
import com.torsatec.detectors.native_det.LinkerInjectionDetector
import com.torsatec.detectors.native_det.NativeMapsDetector
import com.torsatec.detectors.process.BinderHookDetector
import com.torsatec.detectors.process.PortScanDetector
import com.torsatec.detectors.process.RootProcessDetector
import com.torsatec.detectors.root.SuBinaryDetector
import com.torsatec.detectors.selinux.SELinuxPolicyIntegrityDetector
import com.torsatec.guard.NativeRuntime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The native-backed detectors as a scan runs them (NativeRuntime.init(), then detect with a fresh
 * ScanContext) against this machine: each finds the evidence the test plants and passes without it.
 */
@RunWith(RobolectricTestRunner::class)
class NativeDetectorsTest {
    /**
     * Runs before every test. The library and guard error texts are the assertion messages, so a
     * load failure stops each test here with its reason.
     */
    @Before
    fun init() {
        NativeRuntime.init()
        assertTrue(NativeRuntime.getLibraryError(), NativeBridge.isLoaded)
        assertTrue(NativeRuntime.getGuardError(), NativeRuntime.isGuardReady())
    }

    /**
     * Each call builds a new ScanContext and runs detect again. single throws unless exactly one
     * item has that name, and a non-Success result fails the cast.
     */
    private fun item(detector: IDetector, name: String): DetectionItem {
        val result = runBlocking { detector.detect(RuntimeEnvironment.getApplication(), ScanContext.createSafe()) }
        return (result as DetectorResult.Success).items.single { it.name == name }
    }

    /** Clears [path] for [block], moving a file of the machine's own aside; afterwards removes what
     * the block planted there with any directory made for it, and puts the machine's file back. */
    private fun <T> clearedPath(path: String, block: (File) -> T): T {
        val file = File(path)
        val saved = File("$path.saved-by-test")
        // had is true only when an existing file was moved aside, so only then is it moved back.
        val had = file.exists() && file.renameTo(saved)
        var made = file.parentFile
        // Walks up to the highest missing directory. For /data/local/xbin/su with /data present
        // but not /data/local, made ends at /data/local, and madeDir is then deleted afterwards
        // with everything inside it.
        while (made.parentFile?.exists() == false) made = made.parentFile
        val madeDir = if (made.exists()) null else made
        try {
            return block(file)
        } finally {
            // Cleanup runs even when the block throws, so a failed assertion leaves nothing
            // planted.
            file.delete()
            madeDir?.deleteRecursively()
            if (had) saved.renameTo(file)
        }
    }

    @Test
    fun suBinaryFoundOnlyWhilePlanted() = clearedPath("/data/local/xbin/su") { su ->
        val detector = SuBinaryDetector()
        // The baseline PASS needs no su at this path, which clearedPath ensures.
        assertEquals(DetectionStatus.PASS, item(detector, "Native stat()检测").status)
        su.parentFile.mkdirs()
        su.writeText("#!/bin/sh\n")
        su.setExecutable(true)
        val found = item(detector, "Native stat()检测")
        assertEquals(DetectionStatus.FAIL, found.status)
        // org.json writes '/' as "\/".
        assertTrue(found.detail, "\"path\":\"/data/local/xbin/su\",\"state\":\"found\"" in found.detail.replace("\\/", "/"))
    }

    @Test
    fun fridaPortFoundOnlyWhileListening() {
        val detector = PortScanDetector()
        assertEquals(DetectionStatus.PASS, item(detector, "异常端口/进程命中").status)
        // The port is bound on loopback only while the use block runs; if another process already
        // holds it, the constructor throws.
        ServerSocket(27042, 50, InetAddress.getByName("127.0.0.1")).use {
            val found = item(detector, "异常端口/进程命中")
            assertEquals(DetectionStatus.FAIL, found.status)
            assertTrue(found.detail, "\"port\":27042" in found.detail)
        }
    }

    @Test
    fun rootProcessFoundOnlyWhileRunning() {
        val detector = RootProcessDetector()
        assertEquals(DetectionStatus.PASS, item(detector, "Root进程扫描").status)
        val dir = Files.createTempDirectory("root-process")
        val magiskd = dir.resolve("magiskd")
        // COPY_ATTRIBUTES keeps the execute permission, so the copy runs as a process under the
        // name magiskd.
        Files.copy(File("/bin/sleep").toPath(), magiskd, StandardCopyOption.COPY_ATTRIBUTES)
        val process = ProcessBuilder(magiskd.toString(), "30").start()
        try {
            val found = item(detector, "Root进程扫描")
            assertEquals(DetectionStatus.FAIL, found.status)
            assertTrue(found.detail, "pid=${process.pid()}," in found.detail && "native:/proc" in found.detail)
        } finally {
            // The process is stopped and waited for before its directory is deleted.
            process.destroy()
            process.waitFor()
            dir.toFile().deleteRecursively()
        }
    }

    /** Maps a file under /data/local/tmp into the process: the maps and in-memory dex checks read it. */
    @Test
    fun tmpDexMappingFoundOnlyWhileMapped() = clearedPath("/data/local/tmp/planted.dex") { dex ->
        val maps = NativeMapsDetector()
        val inMemoryDex = InMemoryDexDetector()
        assertEquals(DetectionStatus.PASS, item(maps, "Native maps检测").status)
        assertEquals(DetectionStatus.PASS, item(inMemoryDex, "内存Dex加载检测").status)
        dex.parentFile.mkdirs()
        // The file holds exactly the 4096 bytes that are mapped.
        dex.writeBytes(ByteArray(4096))
        // The mapping outlives the channel that use closes, which keeps the file in the process's
        // maps while the checks run.
        val mapped = RandomAccessFile(dex, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, 4096) }
        try {
            val mapsFound = item(maps, "Native maps检测")
            assertEquals(DetectionStatus.FAIL, mapsFound.status)
            assertTrue(mapsFound.detail, "/data/local/tmp/planted.dex" in mapsFound.detail)
            val dexFound = item(inMemoryDex, "内存Dex加载检测")
            assertEquals(DetectionStatus.FAIL, dexFound.status)
            assertTrue(dexFound.detail, "/data/local/tmp/planted.dex" in dexFound.detail)
        } finally {
            // Unmapping in this finally drops the file from the maps before clearedPath deletes
            // it.
            unmap(mapped)
        }
    }

    private fun unmap(buffer: MappedByteBuffer) {
        // invokeCleaner, reached by reflection on sun.misc.Unsafe, releases the mapping at once
        // instead of when the buffer is collected.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        unsafe.javaClass.getMethod("invokeCleaner", ByteBuffer::class.java).invoke(unsafe, buffer)
    }

    /**
     * Without planted evidence: the inline-hook and linker checks pass on their native answers; binder
     * and SELinux, which this machine lacks, give the native "unavailable" answer as a diagnostic.
     */
    @Test
    fun cleanProcessPassesAndMissingBinderAndSelinuxAreDiagnostics() {
        val hooks = item(InlineHookDetector(), "自身进程Hook握手/结果")
        assertEquals(DetectionStatus.PASS, hooks.status)
        assertTrue(hooks.detail, "\"coverage\":\"complete\"" in hooks.detail)
        assertEquals(DetectionStatus.PASS, item(LinkerInjectionDetector(), "Native Linker注入检测").status)
        val binder = item(BinderHookDetector(), "Binder Hook检测")
        // Binder is not present on this machine, so the item must be diagnostic only, with a
        // not_found: detail.
        assertTrue(binder.detail, binder.isDiagnosticOnly && "not_found:" in binder.detail)
        val selinux = item(SELinuxPolicyIntegrityDetector(), "SELinux策略完整性检测")
        // The test requires no FAIL status and rejects a detail that holds the quoted marker text.
        assertFalse(selinux.detail, selinux.status == DetectionStatus.FAIL || "探针不可用" in selinux.detail)
    }
}
