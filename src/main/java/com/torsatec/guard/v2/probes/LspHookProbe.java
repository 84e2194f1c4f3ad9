/*
 * Gathers evidence of an Xposed-style hook framework. It exact-matches PACKAGES in three package
 * sources and searches ACTIVE keywords in process, thread, stack frame and hook-class names and in
 * the maps text. It also adds the native signal and linker reports, and checks PATHS last as
 * residue, all appended in call order.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ProbeSupport;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.List;
import java.util.Set;

public final class LspHookProbe extends AbstractProbe {
    /**
     * Exact-match names. Targeted queries rate a hit HIGH, while pm and shell listings rate it
     * MEDIUM.
     */
    private static final Set<String> PACKAGES = ProbeSupport.set(
            "org.lsposed.manager", "org.lsposed.lspd", "org.lsposed.lspatch",
            "org.lsposed.dirtysepolicy", "org.meowcat.edxposed.manager",
            "de.robv.android.xposed.installer", "io.github.libxposed");
    /**
     * Substring keywords used by all five name and text searches, each rated HIGH and ACTIVE.
     */
    private static final Set<String> ACTIVE = ProbeSupport.set(
            "lspd", "lsposed", "xposed_bridge", "xposedbridge", "liblsplant",
            "lsplant", "de.robv.android.xposed", "org.lsposed");
    /**
     * Filesystem locations whose presence is reported as MEDIUM residue under fs.lsp.
     */
    private static final Set<String> PATHS = ProbeSupport.set(
            "/data/adb/lspd", "/data/data/org.lsposed.lspd",
            "/data/data/org.lsposed.manager", "/sdcard/lsposed.log",
            "/system/framework/XposedBridge.jar");

    @Override public String getId() { return "lsp_hook"; }
    @Override public String getName() { return "LSPosed/LSP Hook检测"; }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence, Set<String> required) {
        ProbeEnvironment env = context.getEnvironment();
        // Ten keys. fs.lsp, used by the path check at the end, is not declared here.
        require(required, "pm.packages", "targeted.packages", "shell.packages",
                "proc.processes", "thread.names", "java.stack.frames",
                "java.hook.classes", "proc.self.maps", "native.hook.signals",
                "native.linker.injection");
        ProbeSupport.exactMatches(env.packageManagerPackages(), "pm.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.MEDIUM, evidence);
        ProbeSupport.exactMatches(env.targetedPackages(PACKAGES), "targeted.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(env.shellPackages(), "shell.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.MEDIUM, evidence);
        ProbeSupport.setKeywords(env.processNames(), "proc.processes", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.setKeywords(env.threadNames(), "thread.names", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.stackFrameKeywords(env.stackFrames(), "java.stack.frames", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.setKeywords(env.hookClasses(), "java.hook.classes", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.textKeywords(env.selfMaps(), "proc.self.maps", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.nativeRiskSignals(env.nativeSignals(), "native.hook.signals", evidence);
        ProbeSupport.classifiedTextReport(env.nativeInjectionReport(), "native.linker.injection",
                "Native linker 已知注入模块", evidence);
        // Runs last, so residue evidence follows all the installed and active entries in the list.
        ProbeSupport.paths(env, PATHS, "fs.lsp", Evidence.Kind.RESIDUE, Evidence.Strength.MEDIUM, evidence);
    }
}
