/*
 * Collects evidence of hooking frameworks from package lists, the maps text, process, thread,
 * stack frame and class names, native reports and listening ports. collect declares its sources
 * and calls one ProbeSupport helper per source, using PACKAGES for exact matches and ACTIVE for
 * keyword matches. It ends with its own port check. Every call appends to the same evidence list
 * in the order written.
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

public final class HookProbe extends AbstractProbe {
    /**
     * Exact-match names. Targeted queries rate a hit HIGH, while bulk pm and shell listings rate
     * it MEDIUM.
     */
    private static final Set<String> PACKAGES = ProbeSupport.set(
            "de.robv.android.xposed.installer", "org.lsposed.manager",
            "org.meowcat.edxposed.manager", "com.saurik.substrate", "re.frida.server");
    /**
     * Substring keywords shared by the maps, process, thread, stack frame and hook-class checks,
     * all rated HIGH and ACTIVE.
     */
    private static final Set<String> ACTIVE = ProbeSupport.set(
            "frida", "gum-js-loop", "xposed", "lsposed", "lsplant", "substrate",
            "riru", "libinject", "linjector", "inline_hook", "binder_hook", "artmethod");

    @Override public String getId() { return "hook"; }
    @Override public String getName() { return "Hook检测"; }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence, Set<String> required) {
        ProbeEnvironment env = context.getEnvironment();
        // Twelve keys. socket.ports is reported by inspectPorts rather than by a ProbeSupport
        // helper.
        require(required, "pm.packages", "targeted.packages", "shell.packages",
                "proc.self.maps", "proc.processes", "thread.names", "java.stack.frames",
                "socket.ports", "java.hook.classes", "native.hook.signals",
                "native.socket.active", "native.linker.injection");
        ProbeSupport.exactMatches(env.packageManagerPackages(), "pm.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.MEDIUM, evidence);
        ProbeSupport.exactMatches(env.targetedPackages(PACKAGES), "targeted.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(env.shellPackages(), "shell.packages", PACKAGES,
                Evidence.Kind.INSTALLED, Evidence.Strength.MEDIUM, evidence);
        ProbeSupport.textKeywords(env.selfMaps(), "proc.self.maps", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.setKeywords(env.processNames(), "proc.processes", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.setKeywords(env.threadNames(), "thread.names", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.stackFrameKeywords(env.stackFrames(), "java.stack.frames", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.setKeywords(env.hookClasses(), "java.hook.classes", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.nativeRiskSignals(env.nativeSignals(), "native.hook.signals", evidence);
        ProbeSupport.classifiedRiskSignals(env.nativeSocketSignals(), "native.socket.active",
                "NativeGuard Frida 主动 socket 探测", evidence);
        ProbeSupport.classifiedTextReport(env.nativeInjectionReport(), "native.linker.injection",
                "Native linker 已知注入模块", evidence);
        inspectPorts(env.listeningPorts(), evidence);
    }

    /**
     * Unavailable input adds an unavailable record and returns before any port is checked.
     */
    private static void inspectPorts(Observation<Set<Integer>> observation, List<Evidence> evidence) {
        if (!observation.isAvailable()) {
            evidence.add(Evidence.unavailable("socket.ports", observation.getAvailability(), observation.getDetail()));
            return;
        }
        Set<Integer> hits = new LinkedHashSet<Integer>();
        // Only these two fixed ports are checked, and any other listening port is ignored.
        if (observation.getValue().contains(27042)) hits.add(27042);
        if (observation.getValue().contains(27043)) hits.add(27043);
        if (hits.isEmpty()) {
            evidence.add(Evidence.negative("socket.ports", "Frida默认端口未监听"));
        } else {
            // A hit is recorded as unavailable with UNSUPPORTED, not as positive, because a port
            // number alone does not identify the tool. For example, a listening set containing
            // 27042 produces this inconclusive entry with hits [27042].
            evidence.add(Evidence.unavailable("socket.ports", Evidence.Availability.UNSUPPORTED,
                    "目标端口可见，但端口号不唯一标识 Frida；需主动协议或进程证据：" + hits));
        }
    }
}
