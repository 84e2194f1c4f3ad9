/*
 * Compares the device, model and name properties that the vendor, odm, system and product
 * partitions each report against the identity's device and model. A partition value counts only
 * when at least two partitions agree on it after normalisation. A disagreeing device yields
 * positive evidence by itself, while a disagreeing model does so only when the caller reports that
 * the catalogue rejected every candidate. ModelSpoofProbe calls inspect as the last step of each
 * of its catalogue paths.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PartitionIdentityEvidence {
    /**
     * Each array lists the same four partitions in the same order; present and consensusValue read
     * only these keys.
     */
    private static final String[] DEVICE_KEYS = {"ro.product.vendor.device",
            "ro.product.odm.device", "ro.product.system.device", "ro.product.product.device"};
    private static final String[] MODEL_KEYS = {"ro.product.vendor.model",
            "ro.product.odm.model", "ro.product.system.model", "ro.product.product.model"};
    private static final String[] NAME_KEYS = {"ro.product.vendor.name",
            "ro.product.odm.name", "ro.product.system.name", "ro.product.product.name"};

    private PartitionIdentityEvidence() {}

    /**
     * Adds positive evidence when at least two partitions agree on a device that contradicts
     * Build.DEVICE, or when the catalogue rejected all candidates and at least two partitions agree
     * on a model that differs from Build.MODEL. Otherwise negative evidence is recorded.
     */
    static void inspect(DeviceIdentity identity,
                        Observation<Map<String, String>> propertiesObservation,
                        boolean allCatalogueCandidatesConflict, List<Evidence> evidence) {
        // Without properties no partition evidence can be built, so only the unavailability is
        // recorded.
        if (!propertiesObservation.isAvailable()) {
            evidence.add(Evidence.unavailable("partition.model-consensus",
                    propertiesObservation.getAvailability(), propertiesObservation.getDetail()));
            return;
        }
        Map<String, String> properties = propertiesObservation.getValue();
        // These lists are formatted key=value strings, used for the all-empty check and as detail
        // text. The comparisons use consensusValue instead.
        List<String> deviceValues = present(properties, DEVICE_KEYS);
        List<String> modelValues = present(properties, MODEL_KEYS);
        List<String> nameValues = present(properties, NAME_KEYS);
        // When none of the twelve keys holds a non-blank value, the result is UNSUPPORTED and
        // neither device nor model evidence is produced.
        if (deviceValues.isEmpty() && modelValues.isEmpty() && nameValues.isEmpty()) {
            evidence.add(Evidence.unavailable("partition.model-consensus",
                    Evidence.Availability.UNSUPPORTED, "vendor/odm/system/product 分区身份字段均不可用"));
            return;
        }

        String deviceConsensus = consensusValue(properties, DEVICE_KEYS);
        // Both sides must be non-empty, so a missing consensus or a blank Build.DEVICE never
        // counts as a contradiction. Example: vendor and odm say alpha, system says beta, and
        // Build.DEVICE is beta; the consensus is alpha, so the contradiction is positive.
        boolean deviceContradiction = !deviceConsensus.isEmpty()
                && !identity.device.isEmpty()
                && !DeviceIdentity.normalize(deviceConsensus)
                .equals(DeviceIdentity.normalize(identity.device));
        if (deviceContradiction) {
            evidence.add(Evidence.positive("partition.device-consensus",
                    Evidence.Kind.CONSISTENCY, Evidence.Strength.HIGH,
                    "至少两个分区一致声明 device=" + deviceConsensus
                            + "，但 Build.DEVICE=" + identity.device
                            + "；models=" + modelValues + ", names=" + nameValues));
        } else if (!deviceValues.isEmpty()) {
            // Also reached when device values exist but no two agree, so a single differing
            // partition is recorded as negative. With no device keys at all, nothing is added
            // under this source.
            evidence.add(Evidence.negative("partition.device-consensus",
                    "分区 device 未与 Build.DEVICE 形成多数冲突；devices=" + deviceValues));
        }

        // A model mismatch alone is not positive evidence; it also needs the catalogue to have
        // rejected every candidate.
        String partitionModel = consensusValue(properties, MODEL_KEYS);
        boolean modelAliasConflict = !partitionModel.isEmpty() && !identity.model.isEmpty()
                && !DeviceIdentity.normalize(partitionModel)
                .equals(DeviceIdentity.normalize(identity.model));
        // The else branch always adds a negative, even when no model key is set, as long as some
        // device or name key passed the empty check above.
        if (modelAliasConflict && allCatalogueCandidatesConflict) {
            evidence.add(Evidence.positive("partition.model-consensus",
                    Evidence.Kind.CONSISTENCY, Evidence.Strength.HIGH,
                    "catalog 候选全部冲突，且至少两个分区一致声明 model="
                            + partitionModel + "，Build.MODEL=" + identity.model
                            + "；names=" + nameValues));
        } else {
            evidence.add(Evidence.negative("partition.model-consensus",
                    "model aliases 不单独作为改机证据；catalogConflicts=" + allCatalogueCandidatesConflict
                            + ", Build.MODEL=" + identity.model + ", models=" + modelValues
                            + ", names=" + nameValues));
        }
    }

    /**
     * Values are trimmed, and null or blank ones are skipped, so an absent key and an empty key
     * look the same.
     */
    private static List<String> present(Map<String, String> properties, String[] keys) {
        List<String> result = new ArrayList<String>();
        for (String key : keys) {
            String value = clean(properties.get(key));
            if (!value.isEmpty()) result.add(key + "=" + value);
        }
        return result;
    }

    /**
     * Counts each value under its normalised form. Exemplar keeps the last raw spelling seen for
     * that form, which is the value returned.
     */
    private static String consensusValue(Map<String, String> properties,
                                         String[] keys) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Map<String, String> exemplar = new LinkedHashMap<String, String>();
        for (String key : keys) {
            String value = clean(properties.get(key));
            if (value.isEmpty()) continue;
            String normalized = DeviceIdentity.normalize(value);
            Integer count = counts.get(normalized);
            counts.put(normalized, count == null ? 1 : count.intValue() + 1);
            exemplar.put(normalized, value);
        }
        // Only a value shared by at least two keys counts as consensus.
        String best = "";
        // Starting at 1 with a strict comparison means a count must reach 2. On a tie the form
        // inserted first wins. Example: vendor=A, odm=A, system=B, product=B gives two counts of
        // 2, and A is returned because it was counted first.
        int bestCount = 1;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue().intValue() > bestCount) {
                bestCount = entry.getValue().intValue();
                best = exemplar.get(entry.getKey());
            }
        }
        return best;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
