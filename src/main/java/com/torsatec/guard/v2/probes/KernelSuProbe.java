/*
 * Gathers evidence that a kernel-level root tool is installed, running, or has left files behind.
 * Packages are exact-matched in three sources, and KEYWORDS are searched in process names and
 * module text. Native lookups check ACTIVE_PATHS and KEYWORDS process hits. inspectMountInfo
 * parses the mount table for a KSU mount source, and RESIDUE_PATHS are checked last as residue.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ProbeSupport;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class KernelSuProbe extends AbstractProbe {
    private static final Set<String> PACKAGES = ProbeSupport.set(
            "me.weishu.kernelsu", "com.rifsxd.ksunext", "io.github.a13e300.ksuwebui");
    private static final Set<String> KEYWORDS = ProbeSupport.set(
            "kernelsu", "ksud", "ksu_susfs", "susfs");
    /**
     * Paths queried natively. A hit counts as ACTIVE, not residue.
     */
    private static final Set<String> ACTIVE_PATHS = ProbeSupport.set(
            "/sys/module/kernelsu", "/sys/kernel/security/ksu/status");
    /**
     * Leftover-file paths, reported as RESIDUE under fs.ksu. That key is not among the required
     * keys declared below.
     */
    private static final Set<String> RESIDUE_PATHS = ProbeSupport.set(
            "/system/lib/modules/ksud.ko", "/data/adb/ksu", "/data/adb/ksud");

    @Override public String getId() { return "kernelsu"; }
    @Override public String getName() { return "KernelSU检测"; }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence, Set<String> required) {
        ProbeEnvironment env = context.getEnvironment();
        require(required, "pm.packages", "targeted.packages", "shell.packages",
                "proc.processes", "proc.modules", "native.ksu.paths",
                "native.ksu.processes", "mount.ksu");
        ProbeSupport.exactMatches(env.packageManagerPackages(), "pm.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.MEDIUM, evidence);
        ProbeSupport.exactMatches(env.targetedPackages(PACKAGES), "targeted.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(env.shellPackages(), "shell.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.MEDIUM, evidence);
        ProbeSupport.setKeywords(env.processNames(), "proc.processes", KEYWORDS,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.textKeywords(env.procModules(), "proc.modules", KEYWORDS,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        // Each native result is matched against the same set that was passed in as the query.
        ProbeSupport.exactMatches(env.nativePathHits(ACTIVE_PATHS), "native.ksu.paths", ACTIVE_PATHS,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(env.nativeProcessHits(KEYWORDS), "native.ksu.processes", KEYWORDS,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        inspectMountInfo(env.mountInfo(), evidence);
        // Called after the mount check, so residue evidence comes last in the list.
        ProbeSupport.paths(env, RESIDUE_PATHS, "fs.ksu", Evidence.Kind.RESIDUE, Evidence.Strength.HIGH, evidence);
    }

    /**
     * Unavailable input adds an unavailable record and returns early, so no negative is added.
     */
    private static void inspectMountInfo(Observation<String> observation, List<Evidence> evidence) {
        if (!observation.isAvailable()) {
            evidence.add(Evidence.unavailable("mount.ksu", observation.getAvailability(), observation.getDetail()));
            return;
        }
        Set<String> hits = new LinkedHashSet<String>();
        // Splits on LF or CRLF. A line without the " - " separator has no mount source field and
        // is skipped.
        for (String line : observation.getValue().split("\\r?\\n")) {
            int separator = line.indexOf(" - ");
            if (separator < 0) continue;
            // after " - ": filesystem type, mount source, super options
            String[] fields = line.substring(separator + 3).trim().split("\\s+");
            // The match is exact and case-sensitive on the source field. Example: a tail of
            // "overlay KSU rw" splits to [overlay, KSU, rw] and the trimmed line is kept. The set
            // drops duplicate lines.
            if (fields.length >= 2 && "KSU".equals(fields[1])) hits.add(line.trim());
        }
        // A negative is added only when the table was readable and no line had that source.
        if (hits.isEmpty()) {
            evidence.add(Evidence.negative("mount.ksu", "未发现 mount source=KSU"));
        } else {
            evidence.add(Evidence.positive("mount.ksu", Evidence.Kind.ACTIVE,
                    Evidence.Strength.HIGH, "KernelSU 模块挂载活动=" + hits));
        }
    }
}
