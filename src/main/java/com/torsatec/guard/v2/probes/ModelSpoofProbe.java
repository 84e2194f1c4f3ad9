/*
 * Checks whether the reported device identity looks altered by looking it up in the device
 * catalogue, sorting each candidate into match or conflict, and then passing the outcome to
 * PartitionIdentityEvidence, which compares per-partition build properties with the identity.
 * Every path past the identity checks ends in that partition inspection. Only the path where no
 * candidate matches and at least one conflicts passes true as the catalogue-conflict flag. A
 * missing or empty catalogue therefore never yields a model-level positive by itself.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.DeviceCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Detects spoofed device identity by validating fields against a catalogue when available. */
public final class ModelSpoofProbe extends AbstractProbe {

    @Override
    public String getId() {
        return "model_spoof";
    }

    @Override
    public String getName() {
        return "改机型检测";
    }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence,
                           Set<String> declared) {
        require(declared, "device.identity", "partition.model-consensus", "device.catalog");
        Observation<DeviceIdentity> identityObservation = context.getEnvironment()
                .deviceIdentity();
        // Without an identity there is nothing to compare, so the reason is recorded and neither
        // the catalogue nor the properties are read.
        if (!identityObservation.isAvailable()) {
            evidence.add(Evidence.unavailable("device.identity",
                    identityObservation.getAvailability(), identityObservation.getDetail()));
            return;
        }
        DeviceIdentity identity = identityObservation.getValue();
        // An identity lacking its core fields is reported as ERROR rather than as a pass, and no
        // catalogue or partition checks run.
        if (!identity.hasCoreIdentity()) {
            evidence.add(Evidence.unavailable("device.identity", Evidence.Availability.ERROR,
                    "核心机型字段不完整"));
            return;
        }
        evidence.add(Evidence.negative("device.identity", "机型查询字段可用"));

        // Properties are fetched before the catalogue lookup so that each later branch, including
        // the ones that return early, can still run the partition inspection.
        Observation<Map<String, String>> systemProperties =
                context.getEnvironment().systemProperties();
        Observation<List<DeviceCandidate>> candidatesObservation =
                context.getDeviceCatalog().findCandidates(identity);
        // An unavailable catalogue is recorded as such, and the partition check still runs with
        // the conflict flag false.
        if (!candidatesObservation.isAvailable()) {
            evidence.add(Evidence.unavailable("device.catalog",
                    candidatesObservation.getAvailability(), candidatesObservation.getDetail()));
            PartitionIdentityEvidence.inspect(identity, systemProperties, false, evidence);
            return;
        }
        // An empty candidate list is UNSUPPORTED, not a spoof signal, because there is nothing to
        // contradict the identity.
        if (candidatesObservation.getValue().isEmpty()) {
            evidence.add(Evidence.unavailable("device.catalog", Evidence.Availability.UNSUPPORTED,
                    "机型库没有候选，不能据此判为改机"));
            PartitionIdentityEvidence.inspect(identity, systemProperties, false, evidence);
            return;
        }

        List<String> matches = new ArrayList<String>();
        List<String> conflicts = new ArrayList<String>();
        // Assessment results other than MATCH or CONFLICT are dropped, so those candidates land in
        // neither list.
        for (DeviceCandidate candidate : candidatesObservation.getValue()) {
            DeviceCandidate.Match match = candidate.assess(identity);
            if (match == DeviceCandidate.Match.MATCH) {
                matches.add(candidate.getId());
            } else if (match == DeviceCandidate.Match.CONFLICT) {
                conflicts.add(candidate.getId() + ":" + candidate.describe(identity));
            }
        }
        // Example: A=MATCH and B=CONFLICT gives matches [A] and a negative. B=CONFLICT with C
        // undecided gives catalogConflict true and a HIGH positive. Only undecided candidates
        // leaves both lists empty and yields UNSUPPORTED.
        boolean catalogConflict = matches.isEmpty() && !conflicts.isEmpty();
        if (!matches.isEmpty()) {
            evidence.add(Evidence.negative("device.catalog", "匹配候选=" + matches));
        } else if (catalogConflict) {
            evidence.add(Evidence.positive("device.catalog", Evidence.Kind.CONSISTENCY,
                    Evidence.Strength.HIGH, "全部候选均冲突=" + conflicts));
        } else {
            evidence.add(Evidence.unavailable("device.catalog", Evidence.Availability.UNSUPPORTED,
                    "候选均无法判定"));
        }
        // The flag is true only in the all-conflict branch above, which is what allows a model
        // mismatch to count as positive.
        PartitionIdentityEvidence.inspect(identity, systemProperties, catalogConflict, evidence);
    }
}
