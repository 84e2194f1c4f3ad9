/*
 * Searches for signs of a Zygisk component being present or enabled. Keyword checks cover process
 * and thread names, Java stack frames and the maps of the own and zygote processes.
 * Enabled-looking flags are checked in system properties and environment variables, along with
 * native hook and linker-injection reports and leftover directories. Keyword, map and path checks
 * are delegated to ProbeSupport. Only the flag check is local, in inspectFlags, which needs a
 * keyword hit together with a value that reads as on.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ProbeSupport;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Detects Zygisk components and enabled-state indicators. */
public final class ZygiskProbe extends AbstractProbe {
    /**
     * Serves both as substring keywords for names, frames and maps and as the flag keywords for
     * environment variables.
     */
    private static final Set<String> ACTIVE = ProbeSupport.set("zygisk", "zygiskd", "rezygisk",
            "rezygiskd", "libzygisk", "zygisksu");
    /**
     * Matched as substrings of property keys or values in inspectFlags, not as exact property
     * names.
     */
    private static final Set<String> PROPERTIES = ProbeSupport.set("persist.magisk.zygisk",
            "persist.zygisk.enable", "zygisk_enabled", "zygisksu");
    private static final Set<String> PATHS = ProbeSupport.set("/data/adb/zygisksu",
            "/data/adb/modules/zygisksu", "/data/adb/modules/zn_magisk_compat");

    @Override
    public String getId() {
        return "zygisk";
    }

    @Override
    public String getName() {
        return "Zygisk注入检测";
    }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence,
                           Set<String> declared) {
        ProbeEnvironment environment = context.getEnvironment();
        require(declared, "proc.processes", "thread.names", "java.stack.frames",
                "proc.self.maps", "proc.zygote.maps", "system.properties",
                "native.hook.signals", "native.linker.injection");
        ProbeSupport.setKeywords(environment.processNames(), "proc.processes", ACTIVE, Evidence.Kind.ACTIVE,
                Evidence.Strength.HIGH, evidence);
        ProbeSupport.setKeywords(environment.threadNames(), "thread.names", ACTIVE, Evidence.Kind.ACTIVE,
                Evidence.Strength.HIGH, evidence);
        ProbeSupport.stackFrameKeywords(environment.stackFrames(), "java.stack.frames", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.textKeywords(environment.selfMaps(), "proc.self.maps", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        ProbeSupport.textKeywords(environment.zygoteMaps(), "proc.zygote.maps", ACTIVE,
                Evidence.Kind.ACTIVE, Evidence.Strength.HIGH, evidence);
        inspectFlags(environment.systemProperties(), "system.properties", PROPERTIES, evidence);
        // Environment variables are tested against the broader ACTIVE set rather than PROPERTIES.
        inspectFlags(environment.environmentVariables(), "process.environment", ACTIVE, evidence);
        ProbeSupport.nativeRiskSignals(environment.nativeSignals(), "native.hook.signals", evidence);
        ProbeSupport.classifiedTextReport(environment.nativeInjectionReport(), "native.linker.injection",
                "Native linker 已知注入模块", evidence);
        ProbeSupport.paths(environment, PATHS, "fs.zygisk", Evidence.Kind.RESIDUE,
                Evidence.Strength.HIGH, evidence);
    }

    /**
     * Produces exactly one piece of evidence for the source: unavailable, positive with every hit,
     * or negative.
     */
    private static void inspectFlags(Observation<Map<String, String>> observation,
                                     String source, Set<String> keys, List<Evidence> evidence) {
        if (!observation.isAvailable()) {
            evidence.add(Evidence.unavailable(source, observation.getAvailability(), observation.getDetail()));
            return;
        }
        Set<String> hits = new LinkedHashSet<String>();
        for (Map.Entry<String, String> entry : observation.getValue().entrySet()) {
            // Lowering with null-to-empty means a null value becomes an empty string, which counts
            // as falsey.
            String key = lower(entry.getKey());
            String value = lower(entry.getValue());
            boolean keyHit = containsAny(key, keys);
            boolean valueHit = containsAny(value, keys);
            // A key hit needs an explicitly truthy value, while a value hit only needs the value
            // not to read as off. Example: persist.zygisk.enable=1 is a hit and =0 is not.
            // some.prop=zygisksu is a hit through its value. persist.zygisk.enable=2 is not, since
            // 2 is neither truthy nor a keyword.
            if ((keyHit && truthy(value)) || (valueHit && !falsey(value))) {
                // The raw key and value are recorded; the linked set keeps encounter order and
                // drops repeats.
                hits.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        if (hits.isEmpty()) {
            evidence.add(Evidence.negative(source, "未发现启用态 Zygisk 标志"));
        } else {
            // Flags count as MEDIUM, below the HIGH keyword matches in processes and maps.
            evidence.add(Evidence.positive(source, Evidence.Kind.ACTIVE,
                    Evidence.Strength.MEDIUM, "启用态标志=" + hits));
        }
    }

    private static boolean containsAny(String text, Set<String> keys) {
        // Substring test, so the keyword zygisk also matches rezygiskd or any key that merely
        // contains it.
        for (String key : keys) if (text.contains(lower(key))) return true;
        return false;
    }

    /**
     * Expects input already trimmed and lower-cased by lower; any other value, such as 2, is
     * neither truthy nor falsey.
     */
    private static boolean truthy(String value) {
        return "1".equals(value) || "true".equals(value) || "yes".equals(value)
                || "on".equals(value) || "enabled".equals(value) || "active".equals(value);
    }

    private static boolean falsey(String value) {
        // Empty counts as off, so a keyword key with a blank value never produces a hit.
        return value.isEmpty() || "0".equals(value) || "false".equals(value)
                || "no".equals(value) || "off".equals(value) || "disabled".equals(value);
    }

    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
