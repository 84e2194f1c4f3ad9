/*
 * Looks for injection-framework names across zygote and own-process maps, process and thread
 * names, Java stack frames and environment variables, plus native hook and linker-injection
 * reports. Every check goes through ProbeSupport helpers and shares one keyword set. Strength
 * depends on the source: zygote maps, thread names and stack frames count HIGH, while process
 * names, own maps and environment variables count MEDIUM.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ProbeSupport;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.List;
import java.util.Set;

/** Detects Zygote and app-process injection traces. */
public final class ZygoteInjectionProbe extends AbstractProbe {
    /**
     * One shared keyword set for every keyword check here, covering several frameworks and generic
     * injection markers.
     */
    private static final Set<String> ACTIVE = ProbeSupport.set("zygisk", "lsposed", "lspd",
            "xposed", "frida", "substrate", "riru", "libinject", "linjector",
            "zygote_injection", "linker_injection");

    @Override
    public String getId() {
        return "zygote_injection";
    }

    @Override
    public String getName() {
        return "Zygote注入检测";
    }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence,
                           Set<String> declared) {
        ProbeEnvironment environment = context.getEnvironment();
        require(declared, "proc.zygote.maps", "proc.processes", "thread.names",
                "java.stack.frames", "native.hook.signals", "native.linker.injection");
        ProbeSupport.textKeywords(environment.zygoteMaps(), "proc.zygote.maps", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        // Process names count as MEDIUM here, unlike thread names and stack frames.
        ProbeSupport.setKeywords(environment.processNames(), "proc.processes", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.MEDIUM, evidence);
        ProbeSupport.setKeywords(environment.threadNames(), "thread.names", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.stackFrameKeywords(environment.stackFrames(), "java.stack.frames", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.nativeRiskSignals(environment.nativeSignals(), "native.hook.signals", evidence);
        // The detail label ties these native linker findings to modules the current process
        // inherited.
        ProbeSupport.classifiedTextReport(environment.nativeInjectionReport(),
                "native.linker.injection", "当前进程继承的 Native linker 注入模块", evidence);
        // Own-process maps are MEDIUM, below the zygote maps checked first.
        ProbeSupport.textKeywords(environment.selfMaps(), "proc.self.maps", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.MEDIUM, evidence);
        // Environment variables go through a plain keyword match with no test of whether the value
        // reads as enabled, unlike ZygiskProbe.inspectFlags.
        ProbeSupport.propertyKeywords(environment.environmentVariables(), "process.environment",
                ACTIVE, Evidence.Kind.ACTIVE, Evidence.Strength.MEDIUM, evidence);
    }
}
