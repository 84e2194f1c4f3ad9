package com.torsatec

import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.detectors.process.FdLeakDetector
import com.torsatec.detectors.property.KernelInfoDetector
import com.torsatec.detectors.residue.KernelDriverResidueDetector
import com.torsatec.detectors.residue.Mt2FolderDetector
import com.torsatec.detectors.selinux.SELinuxStateDetector
import com.torsatec.util.safeShellExec
import com.torsatec.util.safeShellExecAllowFailure
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import parser.MountPointParser
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {
    @Test
    fun shellExecGivesStdoutOnExitZeroAndKillsTheCommandPastItsTimeout() {
        // sh -c runs the pipe; stderr is left out of the output.
        assertEquals("a b\n", safeShellExec("echo a b | cat; echo err >&2"))
        assertNull(safeShellExec("echo out; exit 3"))
        assertEquals("out\n", safeShellExecAllowFailure("echo out; exit 3"))

        val marker = File.createTempFile("shell-timeout", ".txt").apply { delete() }
        try {
            val start = System.currentTimeMillis()
            assertNull(safeShellExec("echo early; sleep 30", 300))
            assertNull(safeShellExecAllowFailure("sleep 1; echo late > ${marker.path}", 300))
            assertTrue(System.currentTimeMillis() - start < 5_000)
            // Killed, not left running: the line after the sleep never runs.
            Thread.sleep(1_500)
            assertFalse(marker.exists())
        } finally {
            marker.delete()
        }
    }

    @Test
    fun mountPointIsTheFifthFieldWithOctalEscapesDecoded() {
        val line = "36 35 98:0 /mnt1 /mnt/my\\040disk\\011tab\\134x rw,noatime master:1 - ext3 /dev/root rw"
        assertEquals("/mnt/my disk\ttab\\x", MountPointParser.parseMountPoint(line))
        assertEquals("/mnt/my disk\ttab\\x", MountPointParser.extract(line))
        assertEquals("", MountPointParser.extract("36 35 98:0 /mnt1"))
    }

    @Test
    fun residueDetectorsFailOnlyWhenTheirPathIsPlanted() {
        // Without the folder MT2 passes; with it, the folder and each file in it fail.
        val (mt2Without, mt2With) = withoutAndWith(Mt2FolderDetector(), "/storage/emulated/0/MT2", child = "cheat.lua")
        assertEquals(listOf(DetectionStatus.PASS), mt2Without.map { it.status })
        assertEquals(listOf(DetectionStatus.FAIL, DetectionStatus.FAIL), mt2With.map { it.status })
        assertTrue(mt2With[1].name, mt2With[1].name.endsWith("cheat.lua"))

        // A driver node under /dev is a critical finding.
        val (driverWithout, driverWith) = withoutAndWith(KernelDriverResidueDetector(), "/dev/Bing", child = null)
        assertTrue(driverWithout.toString(), driverWithout.none { it.status == DetectionStatus.FAIL })
        assertTrue(driverWith.toString(), driverWith.any { it.status == DetectionStatus.FAIL && it.severity == Severity.CRITICAL && "/dev/Bing" in it.detail })
    }

    @Test
    fun kernelSuffixIsLookedForInTheReleaseNotAtTheEndOfTheVersionLine() {
        val version = "Linux version 5.10.43-dirty (builder@host) (clang version 12.0.5) #1 SMP PREEMPT Mon Jan 1 00:00:00 UTC 2024"
        val scan = ScanContext.createSafe().copy(procVersion = version)
        val items = (runBlocking { KernelInfoDetector().detect(RuntimeEnvironment.getApplication(), scan) } as DetectorResult.Success).items
        assertTrue(items.toString(), items.any { it.name == "内核可疑后缀[-dirty]" && it.status == DetectionStatus.WARNING })
    }

    @Test
    fun selinuxThatGetenforceCallsDisabledFails() {
        // A getenforce ahead of the system's on PATH, printing what a device without SELinux prints.
        val (_, disabled) = withoutAndWith(SELinuxStateDetector(), "/usr/local/bin/getenforce", child = null, content = "#!/bin/sh\necho Disabled\n")
        assertEquals(disabled.toString(), listOf(DetectionStatus.FAIL), disabled.map { it.status })
        assertTrue(disabled[0].detail, "Disabled" in disabled[0].detail)
    }

    @Test
    fun fdLeakResolvesTheAppsOwnDescriptors() {
        // The app (this JVM) holds a file open whose path names magisk.
        val file = File.createTempFile("magisk-fd", ".txt")
        try {
            file.inputStream().use {
                val items = (runBlocking { FdLeakDetector().detect(RuntimeEnvironment.getApplication()) } as DetectorResult.Success).items
                assertTrue(items.toString(), items.any { it.status == DetectionStatus.FAIL && file.path in it.detail })
            }
        } finally {
            file.delete()
        }
    }

    /**
     * Runs [detector] as ScanFlow does, once with [path] absent and once with it planted (a file
     * holding [content] that may run, or a folder holding the file [child]); removes the plant and
     * the folders it needed, and puts back anything that was there before.
     */
    private fun withoutAndWith(detector: IDetector, path: String, child: String?, content: String = "x"): Pair<List<DetectionItem>, List<DetectionItem>> {
        fun run() = (runBlocking { detector.detect(RuntimeEnvironment.getApplication(), ScanContext.createSafe()) } as DetectorResult.Success).items
        val target = File(path)
        val missing = generateSequence(target.parentFile) { it.parentFile }.takeWhile { !it.exists() }.toList()
        val aside = File("$path.scanrulestest").takeIf { target.exists() && target.renameTo(it) }
        try {
            val without = run()
            if (child == null) target.apply { parentFile!!.mkdirs(); writeText(content); setExecutable(true) }
            else File(target, child).apply { parentFile!!.mkdirs() }.writeText("x")
            return without to run()
        } finally {
            target.deleteRecursively()
            missing.forEach { it.delete() }
            aside?.renameTo(target)
        }
    }
}
