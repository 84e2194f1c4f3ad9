/*
 * Looks for a package-hiding tool that is installed or loaded into this process, and compares
 * package lists from several sources to find packages the package manager does not show. collect
 * reads six observations from the ProbeEnvironment once. It sets an injected flag from the maps
 * text and exact-matches packages in three sources. It then passes every set to inspectInventory
 * for cross-source differences. difference returns null when either side is unavailable, so
 * inspectInventory skips that comparison instead of adding a negative. All evidence is appended to
 * the caller's list in call order.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ProbeSupport;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.ProbeEnvironment;
import com.torsatec.patch.ExtendedDetection;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class HiddenAppListProbe extends AbstractProbe {
    /**
     * Names matched exactly against the pm, targeted and shell sets. They are also the first five
     * entries of TRACKED_PACKAGES.
     */
    private static final Set<String> HMA_PACKAGES = ProbeSupport.set(
            "com.tsng.apptoolkit",
            "com.tsng.hideapplist",
            "com.tsng.hidemyapplist",
            "com.tsng.pzyhrx.hma",
            "github.com.tsng.hidemyapplist"
    );
    /**
     * Keywords matched case-insensitively in the maps text. They set the injected flag and also
     * produce ACTIVE evidence.
     */
    private static final Set<String> ACTIVE = ProbeSupport.set(
            "hidemyapplist",
            "icu.nullptr.hidemyapplist",
            "com.tsng.hidemyapplist"
    );
    /**
     * The wider set passed to targetedPackages. Only HMA_PACKAGES hits count as INSTALLED, but any
     * package the targeted query returns can land in targetedDiff.
     */
    private static final Set<String> TRACKED_PACKAGES = ExtendedDetection.mergeSet(ProbeSupport.set(
            "com.tsng.apptoolkit",
            "com.tsng.hideapplist",
            "com.tsng.hidemyapplist",
            "com.tsng.pzyhrx.hma",
            "github.com.tsng.hidemyapplist",
            "bin.mt.plus",
            "bin.mt.plus.canary",
            "bin.mt.plus.mtz",
            "bin.mt.plus.pro",
            "me.weishu.kernelsu",
            "com.rifsxd.ksunext",
            "io.github.a13e300.ksuwebui"
    ));

    @Override
    public String getId() {
        return "hidden_app_list";
    }

    @Override
    public String getName() {
        return "隐藏应用列表检测";
    }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence, Set<String> required) {
        ProbeEnvironment env = context.getEnvironment();
        // Declares every source key this probe reads. The same keys label the evidence added
        // below.
        require(required,
                "pm.packages",
                "targeted.packages",
                "usage.packages",
                "shell.packages",
                "data.packages",
                "proc.self.maps");
        // All observations are fetched once, so the exact matches and the inventory comparisons
        // work on the same snapshot.
        Observation<Set<String>> pm = env.packageManagerPackages();
        Observation<Set<String>> targeted = env.targetedPackages(TRACKED_PACKAGES);
        Observation<Set<String>> usage = env.usageStatsPackages();
        Observation<Set<String>> shell = env.shellPackages();
        Observation<Set<String>> data = env.dataDirectoryPackages();
        Observation<String> maps = env.selfMaps();
        // Computed before inspectInventory because the targeted-versus-pm difference counts as
        // positive only when the maps text contains an ACTIVE keyword.
        boolean hmaLoaded = containsAny(maps, ACTIVE);
        ProbeSupport.exactMatches(pm, "pm.packages", HMA_PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(targeted, "targeted.packages", HMA_PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(shell, "shell.packages", HMA_PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        // The usage and data sets are never exact-matched. They feed only the comparisons and the
        // availability records.
        inspectInventory(pm, targeted, usage, shell, data, hmaLoaded, evidence);
        ExtendedDetection.addSelfVisibilityEvidence(pm, evidence);
        ProbeSupport.textKeywords(maps, "proc.self.maps", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
    }

    private static void inspectInventory(Observation<Set<String>> pm, Observation<Set<String>> targeted,
                                         Observation<Set<String>> usage, Observation<Set<String>> shell,
                                         Observation<Set<String>> data, boolean injected,
                                         List<Evidence> evidence) {
        // Records whether data and usage were readable, as unavailable or negative evidence,
        // separately from the comparisons that follow.
        if (!data.isAvailable()) {
            evidence.add(Evidence.unavailable("data.packages", data.getAvailability(), data.getDetail()));
        } else {
            evidence.add(Evidence.negative("data.packages", "目录侧包集合已读取"));
        }
        if (!usage.isAvailable()) {
            evidence.add(Evidence.unavailable("usage.packages", usage.getAvailability(), usage.getDetail()));
        } else {
            evidence.add(Evidence.negative("usage.packages", "使用统计包集合已读取"));
        }
        // Each difference holds packages seen by the first source but missing from the package
        // manager, or null if either side is unavailable.
        Set<String> targetedDiff = difference(targeted, pm);
        Set<String> shellDiff = difference(shell, pm);
        Set<String> usageDiff = difference(usage, pm);
        // Falls back to an empty set when directory data is unreadable. The intersections below
        // then stay empty, and any difference is graded MEDIUM at most.
        Set<String> dataPackages = data.isAvailable() ? data.getValue() : Collections.<String>emptySet();
        // Example: targeted {a,b} and pm {a} give diff {b}. This is a MEDIUM positive only if
        // injected is true; otherwise a negative is added even though the diff is non-empty.
        if (targetedDiff != null) {
            if (!targetedDiff.isEmpty() && injected) {
                evidence.add(Evidence.positive("targeted.consistency", Evidence.Kind.CONSISTENCY, Evidence.Strength.MEDIUM,
                        "本进程存在 HMA 注入且精确包查询可见、批量 PackageManager 不可见=" + targetedDiff));
            } else {
                evidence.add(Evidence.negative("targeted.consistency", "未同时形成 HMA 本进程注入与包可见性差异证据"));
            }
        }
        if (shellDiff != null) {
            // Grades in three steps: packages also in the data set give HIGH, a shell-only
            // difference gives MEDIUM, and no difference gives a negative. Example: shellDiff
            // {x,y} with data {y} gives HIGH listing only {y}.
            Set<String> corroborated = intersect(shellDiff, dataPackages);
            if (!corroborated.isEmpty()) {
                evidence.add(Evidence.positive("inventory.consistency", Evidence.Kind.CONSISTENCY, Evidence.Strength.HIGH,
                        "shell+data 可见但 PackageManager 隐藏=" + corroborated));
            } else if (!shellDiff.isEmpty()) {
                evidence.add(Evidence.positive("inventory.consistency", Evidence.Kind.CONSISTENCY, Evidence.Strength.MEDIUM,
                        "shell 可见但 PackageManager 不可见=" + shellDiff));
            } else {
                evidence.add(Evidence.negative("inventory.consistency", "PM 与 shell 未出现隐藏差异"));
            }
        }
        if (usageDiff != null) {
            // Same three-step grading as the shell check, applied to the usage statistics set.
            Set<String> corroborated = intersect(usageDiff, dataPackages);
            if (!corroborated.isEmpty()) {
                evidence.add(Evidence.positive("usage.consistency", Evidence.Kind.CONSISTENCY, Evidence.Strength.HIGH,
                        "UsageStats+data 可见但 PackageManager 隐藏=" + corroborated));
            } else if (!usageDiff.isEmpty()) {
                evidence.add(Evidence.positive("usage.consistency", Evidence.Kind.CONSISTENCY, Evidence.Strength.MEDIUM,
                        "UsageStats 可见但 PackageManager 不可见=" + usageDiff));
            } else {
                evidence.add(Evidence.negative("usage.consistency", "PM 与 UsageStats 未出现隐藏差异"));
            }
        }
        // Needs all three sources. If any is unavailable, neither residue evidence nor a negative
        // is added.
        if (data.isAvailable() && pm.isAvailable() && shell.isAvailable()) {
            // Example: data {a,b,c} minus pm {a} minus shell {b} leaves {c}, which is reported as
            // LOW residue rather than an installed package.
            Set<String> residue = new LinkedHashSet<String>(data.getValue());
            residue.removeAll(pm.getValue());
            residue.removeAll(shell.getValue());
            if (!residue.isEmpty()) {
                evidence.add(Evidence.positive("inventory.residue", Evidence.Kind.RESIDUE, Evidence.Strength.LOW,
                        "仅目录侧存在，按残留而非已安装处理=" + residue));
            }
        }
    }

    /**
     * Copies left so that neither observation's set is modified. LinkedHashSet keeps left's order
     * for the evidence messages.
     */
    private static Set<String> difference(Observation<Set<String>> left, Observation<Set<String>> right) {
        if (!left.isAvailable() || !right.isAvailable()) return null;
        Set<String> output = new LinkedHashSet<String>(left.getValue());
        output.removeAll(right.getValue());
        return output;
    }

    /**
     * Copy then retain, so left is untouched and keeps its order.
     */
    private static Set<String> intersect(Set<String> left, Set<String> right) {
        Set<String> output = new LinkedHashSet<String>(left);
        output.retainAll(right);
        return output;
    }

    /**
     * Lowercases both sides with Locale.ROOT so the default locale cannot change the match. An
     * unavailable observation counts as no match.
     */
    private static boolean containsAny(Observation<String> observation, Set<String> keywords) {
        if (!observation.isAvailable()) return false;
        String lower = observation.getValue().toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            if (lower.contains(keyword.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
