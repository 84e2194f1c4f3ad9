/*
 * Reduces one detector's evidence list into a DetectorResult. It computes Coverage against the
 * required sources, groups positive evidence by a domain derived from each source name, and picks
 * a verdict. FAIL needs either strong direct evidence, from a per-detector whitelist of sources,
 * or fail-grade evidence together with positives from at least two domains. Any other positive
 * gives WARNING. PASS needs no positives, every piece of evidence available and complete coverage;
 * all other cases become UNKNOWN with WARNING status. A second pass turns each positive into a
 * DetectionItem and adds a coverage item whenever safety cannot be confirmed.
 */
package com.torsatec.guard.v2;

import com.torsatec.guard.v2.api.DetectionItem;
import com.torsatec.guard.v2.api.DetectionStatus;
import com.torsatec.guard.v2.api.DetectorResult;
import com.torsatec.guard.v2.api.Severity;
import com.torsatec.guard.v2.model.Coverage;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.InternalVerdict;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResultAggregator {
    private ResultAggregator() {}

    public static DetectorResult aggregate(String detectorId, String item, List<Evidence> evidence, Set<String> requiredSources) {
        Coverage coverage = Coverage.calculate(evidence, requiredSources);
        Set<String> positiveDomains = new LinkedHashSet<>();
        boolean strongDirect = false;
        boolean failGrade = false;
        boolean warning = false;
        boolean unavailable = false;

        for (Evidence one : evidence) {
            // Any evidence that is not AVAILABLE blocks PASS, whether it is positive or negative.
            if (one.getAvailability() != Evidence.Availability.AVAILABLE) unavailable = true;
            if (one.getDisposition() != Evidence.Disposition.POSITIVE) continue;
            String domain = domain(one.getSource());
            positiveDomains.add(domain);
            if (isFailGrade(one)) failGrade = true;
            if (isStrongDirect(detectorId, one)) strongDirect = true;
            warning = true;
        }

        // The fail-grade evidence and the second domain may come from different entries. ACTIVE
        // proc.self.maps plus INSTALLED pm.packages gives procfs and app-inventory, so the result
        // fails. Two positives from proc.* sources alone give one domain and fail only through
        // strong direct evidence.
        boolean fail = strongDirect || (failGrade && positiveDomains.size() >= 2);
        InternalVerdict verdict;
        DetectionStatus status;
        if (fail) {
            verdict = InternalVerdict.FAIL;
            status = DetectionStatus.FAIL;
        } else if (warning) {
            verdict = InternalVerdict.WARNING;
            status = DetectionStatus.WARNING;
        } else if (!unavailable && coverage.isComplete()) {
            verdict = InternalVerdict.PASS;
            status = DetectionStatus.PASS;
        } else {
            // UNKNOWN is still reported with WARNING status, so an incomplete run is never shown
            // to callers as passing.
            verdict = InternalVerdict.UNKNOWN;
            status = DetectionStatus.WARNING;
        }

        List<DetectionItem> items = new ArrayList<>();
        for (Evidence one : evidence) {
            if (one.getDisposition() == Evidence.Disposition.POSITIVE) {
                // In a failing result, positives that are neither fail-grade nor strong direct are
                // still listed as WARNING items.
                boolean itemFails = fail && (isFailGrade(one) || isStrongDirect(detectorId, one));
                DetectionStatus itemStatus = itemFails ? DetectionStatus.FAIL : DetectionStatus.WARNING;
                items.add(new DetectionItem(item, itemStatus, one.getSource() + ": " + one.getMessage(), severity(one)));
            }
        }
        // This item is added even when the verdict is FAIL or WARNING. Its reason separates the
        // case of complete coverage with some unavailable evidence from incomplete coverage.
        if (unavailable || !coverage.isComplete()) {
            String reason = coverage.isComplete() ? "存在不可用的补充探针，不能判定安全；" : "检测覆盖不完整，不能判定安全；";
            items.add(new DetectionItem(item, DetectionStatus.WARNING, reason + coverage.describe(), Severity.HIGH));
        }
        // This is reached only when there are no positives, no unavailable evidence and complete
        // coverage, which is exactly the PASS verdict.
        if (items.isEmpty()) {
            items.add(new DetectionItem(item, DetectionStatus.PASS, "关键来源均完成且未命中；" + coverage.describe(), Severity.LOW));
        }
        return new DetectorResult(detectorId, status, verdict, coverage, items, evidence);
    }

    private static Severity severity(Evidence e) {
        // ACTIVE at HIGH strength is the only combination that reaches CRITICAL. Other kinds map
        // by strength alone.
        if (e.getKind() == Evidence.Kind.ACTIVE && e.getStrength() == Evidence.Strength.HIGH) return Severity.CRITICAL;
        if (e.getStrength() == Evidence.Strength.HIGH) return Severity.HIGH;
        if (e.getStrength() == Evidence.Strength.MEDIUM) return Severity.MEDIUM;
        return Severity.LOW;
    }

    private static boolean isFailGrade(Evidence e) {
        // && binds tighter than ||, so any ACTIVE evidence is fail-grade at any strength, while
        // CONSISTENCY evidence counts only at HIGH.
        return e.getKind() == Evidence.Kind.ACTIVE || e.getKind() == Evidence.Kind.CONSISTENCY && e.getStrength() == Evidence.Strength.HIGH;
    }

    private static boolean isStrongDirect(String detectorId, Evidence e) {
        String s = e.getSource();
        // The `policy_apps` and `mt_manager` rules run before the fail-grade gate, so INSTALLED,
        // HIGH evidence from a package source fails on its own even though INSTALLED is not
        // fail-grade.
        if ("policy_apps".equals(detectorId) && e.getKind() == Evidence.Kind.INSTALLED && e.getStrength() == Evidence.Strength.HIGH &&
            ("pm.packages".equals(s) || "targeted.packages".equals(s) || "shell.packages".equals(s))) return true;
        if ("mt_manager".equals(detectorId) && e.getStrength() == Evidence.Strength.HIGH) {
            if (e.getKind() == Evidence.Kind.INSTALLED && ("pm.packages".equals(s) || "targeted.packages".equals(s) || "shell.packages".equals(s)) ||
                e.getKind() == Evidence.Kind.ACTIVE && "usage.packages".equals(s)) return true;
        }
        // Every rule below applies only to fail-grade evidence. A detector id absent from these
        // comparisons can fail only through the two-domain rule.
        if (!isFailGrade(e)) return false;
        if ("hook".equals(detectorId) && ("native.hook.signals".equals(s) || "native.socket.active".equals(s) || "native.linker.injection".equals(s) || "java.hook.classes".equals(s))) return true;
        if ("kernelsu".equals(detectorId) && ("proc.modules".equals(s) || "native.ksu.paths".equals(s) || "mount.ksu".equals(s))) return true;
        if ("lsp_hook".equals(detectorId) && ("proc.self.maps".equals(s) || "java.stack.frames".equals(s))) return true;
        if (("zygisk".equals(detectorId) || "zygote_injection".equals(detectorId)) && "proc.zygote.maps".equals(s)) return true;
        if ("device_info_spoof".equals(detectorId) && "system.properties".equals(s)) return true;
        return "hidden_app_list".equals(detectorId) && ("inventory.consistency".equals(s) || "usage.consistency".equals(s) || "self.visibility".equals(s));
    }

    /**
     * The first matching prefix wins, so order matters. "usage.consistency" starts with "usage."
     * and maps to usage-stats, while "inventory.consistency" matches no prefix and reaches the
     * .consistency suffix rule. An unmatched source is returned unchanged, so each one becomes its
     * own domain.
     */
    private static String domain(String source) {
        if (source.startsWith("pm.") || source.startsWith("targeted.") || source.startsWith("shell.")) return "app-inventory";
        if (source.startsWith("usage.")) return "usage-stats";
        if (source.startsWith("data.") || source.startsWith("fs.") || source.startsWith("inventory.residue")) return "filesystem";
        if (source.startsWith("proc.")) return "procfs";
        if (source.startsWith("native.")) return "native";
        if (source.startsWith("socket.")) return "network";
        if (source.startsWith("java.")) return "java-runtime";
        if (source.startsWith("partition.")) return "partition-properties";
        if (source.startsWith("system.")) return "properties";
        if (source.startsWith("process.environment")) return "environment";
        if (source.startsWith("device.identity")) return "build-api";
        if (source.startsWith("device.catalog")) return "offline-catalog";
        if (source.endsWith(".consistency")) return "cross-domain-consistency";
        return source;
    }
}
