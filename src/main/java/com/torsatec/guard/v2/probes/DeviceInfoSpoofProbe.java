/*
 * Looks for contradictions between the device identity from the environment, raw system
 * properties, and catalog device candidates. collect declares four required sources, then stops
 * with coverage gaps when identity or properties cannot be read or the core identity is blank.
 * Otherwise it checks the catalog, hands that outcome and the properties to
 * PartitionIdentityEvidence, compares identity fields with their properties, and tests whether the
 * build fingerprint mentions the device or product. Each step appends evidence to the shared list
 * that AbstractProbe aggregates.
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

/** 检测Build/属性/固定机型候选之间的矛盾。 */
public final class DeviceInfoSpoofProbe extends AbstractProbe {
    @Override public String getId() { return "device_info_spoof"; }
    @Override public String getName() { return "设备信息伪装检测"; }

    @Override
    protected void collect(ProbeContext context, List<Evidence> evidence,
                           Set<String> required) {
        // Declared first so that any of these sources still lacking available evidence, including
        // after an early return, counts as missing coverage.
        require(required, "device.identity", "system.properties",
                "partition.model-consensus", "device.catalog");
        Observation<DeviceIdentity> apiObservation = context.getEnvironment().deviceIdentity();
        Observation<Map<String, String>> propertyObservation = context.getEnvironment().systemProperties();
        if (!apiObservation.isAvailable()) {
            evidence.add(Evidence.unavailable("device.identity",
                    apiObservation.getAvailability(), apiObservation.getDetail()));
        }
        if (!propertyObservation.isAvailable()) {
            evidence.add(Evidence.unavailable("system.properties",
                    propertyObservation.getAvailability(), propertyObservation.getDetail()));
        }
        if (!apiObservation.isAvailable() || !propertyObservation.isAvailable()) return;
        DeviceIdentity api = apiObservation.getValue();
        Map<String, String> props = propertyObservation.getValue();
        // A blank manufacturer, model or device is recorded as an ERROR gap, and every later check
        // is skipped.
        if (!api.hasCoreIdentity()) {
            evidence.add(Evidence.unavailable("device.identity", Evidence.Availability.ERROR,
                    "manufacturer/model/device 核心字段为空"));
            return;
        }
        evidence.add(Evidence.negative("device.identity", "核心身份字段可用"));
        // inspectCatalog runs first and adds its own catalog evidence. Its boolean, true only when
        // at least one candidate conflicts and none matches, is passed on together with the raw
        // property observation.
        PartitionIdentityEvidence.inspect(
                api, propertyObservation, inspectCatalog(context, api, evidence), evidence);

        List<String> mismatches = new ArrayList<String>();
        compare(mismatches, "manufacturer", api.manufacturer, props.get("ro.product.manufacturer"));
        compare(mismatches, "brand", api.brand, props.get("ro.product.brand"));
        compare(mismatches, "model", api.model, props.get("ro.product.model"));
        compare(mismatches, "device", api.device, props.get("ro.product.device"));
        compare(mismatches, "product", api.product, props.get("ro.product.name"));
        compare(mismatches, "soc.model", api.socModel, props.get("ro.soc.model"));
        compare(mismatches, "board", api.board, props.get("ro.product.board"));
        // Mismatches count only when at least three fields were comparable on both sides. Board is
        // compared but not counted. Example: manufacturer, model and device present on both sides
        // with a model mismatch gives count 3 and a HIGH consistency finding. With only two
        // comparable fields, the mismatches are ignored and the properties are marked UNSUPPORTED.
        int comparable = comparableCount(api, props);
        if (comparable < 3) {
            evidence.add(Evidence.unavailable("system.properties", Evidence.Availability.UNSUPPORTED,
                    "可比较关键字段不足，count=" + comparable));
        } else if (!mismatches.isEmpty()) {
            evidence.add(Evidence.positive("system.properties", Evidence.Kind.CONSISTENCY,
                    Evidence.Strength.HIGH, "Build/属性冲突=" + mismatches));
        } else {
            evidence.add(Evidence.negative("system.properties", "Build 与属性关键字段一致"));
        }
        String fingerprint = props.get("ro.build.fingerprint");
        // Runs only for a non-blank fingerprint. Related means the normalized fingerprint contains
        // the normalized device or product. For example, device "Pixel 7" becomes "pixel7" and
        // matches a fingerprint containing "Pixel7".
        if (fingerprint != null && !fingerprint.trim().isEmpty()) {
            String normalized = DeviceIdentity.normalize(fingerprint);
            boolean related = (!api.device.isEmpty() && normalized.contains(DeviceIdentity.normalize(api.device)))
                    || (!api.product.isEmpty() && normalized.contains(DeviceIdentity.normalize(api.product)));
            if (!related) {
                evidence.add(Evidence.positive("fingerprint.relation", Evidence.Kind.CONSISTENCY,
                        Evidence.Strength.MEDIUM, "fingerprint 与 device/product 均无关联"));
            } else {
                evidence.add(Evidence.negative("fingerprint.relation", "fingerprint 关系可解释"));
            }
        }
    }

    /**
     * An unreadable lookup or an empty candidate list is a coverage gap. Any MATCH yields negative
     * evidence. Failing that, any CONFLICT yields HIGH positive evidence. Candidates that neither
     * match nor conflict leave an UNSUPPORTED gap. Only the conflict case returns true.
     */
    private static boolean inspectCatalog(ProbeContext context, DeviceIdentity identity,
                                          List<Evidence> evidence) {
        Observation<List<DeviceCandidate>> candidates = context.getDeviceCatalog().findCandidates(identity);
        if (!candidates.isAvailable()) {
            evidence.add(Evidence.unavailable("device.catalog", candidates.getAvailability(),
                    candidates.getDetail()));
            return false;
        }
        if (candidates.getValue().isEmpty()) {
            evidence.add(Evidence.unavailable("device.catalog", Evidence.Availability.UNSUPPORTED,
                    "固定机型资产中无 brand/device 候选，不能据此判定安全"));
            return false;
        }
        List<String> matched = new ArrayList<String>();
        List<String> conflicted = new ArrayList<String>();
        for (DeviceCandidate candidate : candidates.getValue()) {
            DeviceCandidate.Match match = candidate.assess(identity);
            if (match == DeviceCandidate.Match.MATCH) matched.add(candidate.getId());
            else if (match == DeviceCandidate.Match.CONFLICT) conflicted.add(candidate.getId());
        }
        if (!matched.isEmpty()) {
            evidence.add(Evidence.negative("device.catalog", "固定资产候选匹配=" + matched));
            return false;
        }
        if (!conflicted.isEmpty()) {
            evidence.add(Evidence.positive("device.catalog", Evidence.Kind.CONSISTENCY,
                    Evidence.Strength.HIGH, "固定资产候选全部冲突=" + conflicted));
            return true;
        }
        evidence.add(Evidence.unavailable("device.catalog", Evidence.Availability.UNSUPPORTED,
                "固定资产候选不足以判断"));
        return false;
    }

    /**
     * Fields missing on either side are skipped rather than counted as mismatches. Present values
     * are compared by normalized key, so differences in case or spaces are ignored. The label
     * keeps both raw values.
     */
    private static void compare(List<String> mismatches, String label, String apiValue, String propValue) {
        if (apiValue == null || propValue == null || apiValue.isEmpty() || propValue.trim().isEmpty()) return;
        if (!DeviceIdentity.normalize(apiValue).equals(DeviceIdentity.normalize(propValue))) {
            mismatches.add(label + "[api=" + apiValue + ",prop=" + propValue + "]");
        }
    }

    private static int comparableCount(DeviceIdentity api, Map<String, String> props) {
        int count = has(api.manufacturer, props.get("ro.product.manufacturer")) ? 1 : 0;
        if (has(api.brand, props.get("ro.product.brand"))) count++;
        if (has(api.model, props.get("ro.product.model"))) count++;
        if (has(api.device, props.get("ro.product.device"))) count++;
        if (has(api.product, props.get("ro.product.name"))) count++;
        if (has(api.socModel, props.get("ro.soc.model"))) count++;
        return count;
    }

    /**
     * Same skip rule as compare: the api value must be non-null and non-empty, and the property
     * must be non-null and non-blank.
     */
    private static boolean has(String left, String right) {
        return left != null && right != null && !left.isEmpty() && !right.trim().isEmpty();
    }
}
