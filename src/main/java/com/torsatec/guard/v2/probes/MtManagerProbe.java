/*
 * Looks for one app by its exact package ids in four package listings, by name keywords among
 * running processes, and by leftover files at fixed paths. ProbeSupport helpers do the work, each
 * under its own source name, so every listing and check is reported separately.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ProbeSupport;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.List;
import java.util.Set;

/** Detects MT Manager and its traces. */
public final class MtManagerProbe extends AbstractProbe {
    /**
     * Exact ids, compared against each package listing and also handed to the targeted query
     * below.
     */
    private static final Set<String> PACKAGES = ProbeSupport.set("bin.mt.plus", "bin.mt.plus.canary",
            "bin.mt.plus.mtz", "bin.mt.plus.pro");
    /**
     * Used as keywords rather than exact process names. The set holds lower-case forms, including
     * a spaced variant.
     */
    private static final Set<String> PROCESS = ProbeSupport.set("bin.mt", "mtmanager", "mt manager");
    /**
     * App data, profile and shared-storage locations that can remain after use; hits here are
     * weaker than installs or running processes.
     */
    private static final Set<String> PATHS = ProbeSupport.set(
            "/data/data/bin.mt.plus", "/data/data/bin.mt.plus.canary",
            "/data/user/0/bin.mt.plus", "/data/user/0/bin.mt.plus.canary",
            "/data/user_de/0/bin.mt.plus", "/data/misc/profiles/cur/0/bin.mt.plus",
            "/storage/emulated/0/MT2");

    @Override
    public String getId() {
        return "mt_manager";
    }

    @Override
    public String getName() {
        return "MT管理器检测";
    }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence,
                           Set<String> declared) {
        ProbeEnvironment environment = context.getEnvironment();
        require(declared, "pm.packages", "targeted.packages", "shell.packages",
                "usage.packages", "proc.processes");
        ProbeSupport.exactMatches(environment.packageManagerPackages(), "pm.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        // The targeted query is given the same ids, so it only asks about these packages.
        ProbeSupport.exactMatches(environment.targetedPackages(PACKAGES), "targeted.packages",
                PACKAGES, Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(environment.shellPackages(), "shell.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        // Presence in usage statistics is recorded as ACTIVE rather than INSTALLED.
        ProbeSupport.exactMatches(environment.usageStatsPackages(), "usage.packages", PACKAGES,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.setKeywords(environment.processNames(), "proc.processes", PROCESS,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        // File traces count as RESIDUE at MEDIUM strength under the source name fs.mt.
        ProbeSupport.paths(environment, PATHS, "fs.mt", Evidence.Kind.RESIDUE,
                Evidence.Strength.MEDIUM, evidence);
    }
}
