/*
 * Matches installed packages from three listings against a catalogue of package ids supplied by
 * the context. The catalogue is checked first; if it is unavailable or empty, that is recorded and
 * no package lookups run, so an empty catalogue is never read as a clean device.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ProbeSupport;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.List;
import java.util.Set;

/** Detects installed packages listed in the policy app catalogue. */
public final class PolicyAppProbe extends AbstractProbe {
    @Override
    public String getId() {
        return "policy_apps";
    }

    @Override
    public String getName() {
        return "违规应用检测";
    }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence,
                           Set<String> declared) {
        require(declared, "policy.catalog", "pm.packages", "targeted.packages", "shell.packages");
        Observation<Set<String>> catalogue =
                context.getPolicyAppCatalog().packageIds();
        if (!catalogue.isAvailable()) {
            evidence.add(Evidence.unavailable("policy.catalog",
                    catalogue.getAvailability(), catalogue.getDetail()));
            return;
        }
        // An empty catalogue is UNSUPPORTED rather than negative, since matching against nothing
        // would prove nothing.
        if (catalogue.getValue().isEmpty()) {
            evidence.add(Evidence.unavailable("policy.catalog", Evidence.Availability.UNSUPPORTED,
                    "既有违规应用清单为空，拒绝扩展或猜测语义"));
            return;
        }
        // The negative records the catalogue size before any matching, showing that it loaded.
        evidence.add(Evidence.negative("policy.catalog", "已加载既有清单，数量=" + catalogue.getValue().size()));

        ProbeEnvironment environment = context.getEnvironment();
        // All three listings use the same ids and report INSTALLED at HIGH strength, each under
        // its own source name.
        ProbeSupport.exactMatches(environment.packageManagerPackages(), "pm.packages",
                catalogue.getValue(), Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        // The targeted query receives the whole catalogue, so its cost grows with the catalogue
        // size.
        ProbeSupport.exactMatches(environment.targetedPackages(catalogue.getValue()), "targeted.packages",
                catalogue.getValue(), Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
        ProbeSupport.exactMatches(environment.shellPackages(), "shell.packages",
                catalogue.getValue(), Evidence.Kind.INSTALLED, Evidence.Strength.HIGH, evidence);
    }
}
