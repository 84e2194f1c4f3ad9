/*
 * Builds a fixed registry of ten probe detectors keyed by each detector's own id, then runs either
 * one detector chosen by id or every registered detector against the same ProbeContext. The
 * registry is filled once in the constructor and exposed read-only, so `detectAll` returns its
 * results in registration order.
 */
package com.torsatec.guard.v2;

import com.torsatec.guard.v2.api.DetectorResult;
import com.torsatec.guard.v2.api.IDetector;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.probes.DeviceInfoSpoofProbe;
import com.torsatec.guard.v2.probes.HiddenAppListProbe;
import com.torsatec.guard.v2.probes.HookProbe;
import com.torsatec.guard.v2.probes.KernelSuProbe;
import com.torsatec.guard.v2.probes.LspHookProbe;
import com.torsatec.guard.v2.probes.ModelSpoofProbe;
import com.torsatec.guard.v2.probes.MtManagerProbe;
import com.torsatec.guard.v2.probes.PolicyAppProbe;
import com.torsatec.guard.v2.probes.ZygiskProbe;
import com.torsatec.guard.v2.probes.ZygoteInjectionProbe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DetectionGuardV2 {
    private final Map<String, IDetector> detectors;

    public DetectionGuardV2() {
        List<IDetector> list = new ArrayList<>();
        list.add(new LspHookProbe());
        list.add(new MtManagerProbe());
        list.add(new PolicyAppProbe());
        list.add(new KernelSuProbe());
        list.add(new ZygiskProbe());
        list.add(new HookProbe());
        list.add(new DeviceInfoSpoofProbe());
        list.add(new ModelSpoofProbe());
        list.add(new ZygoteInjectionProbe());
        list.add(new HiddenAppListProbe());
        // LinkedHashMap keeps registration order for `getDetectors` and `detectAll`. If two probes
        // reported the same id, the later put would replace the earlier one, leaving fewer entries
        // than probes.
        Map<String, IDetector> byId = new LinkedHashMap<>();
        for (IDetector d : list) byId.put(d.getId(), d);
        this.detectors = Collections.unmodifiableMap(byId);
    }

    public Map<String, IDetector> getDetectors() { return detectors; }

    public DetectorResult detect(String detectorId, ProbeContext context) {
        IDetector d = detectors.get(detectorId);
        // An id with no entry, null included, throws instead of returning a null result.
        if (d == null) throw new IllegalArgumentException("unknown detector: " + detectorId);
        return d.detect(context);
    }

    public List<DetectorResult> detectAll(ProbeContext context) {
        List<DetectorResult> out = new ArrayList<>();
        // Detectors run one after another on the caller's thread. An exception from any one of
        // them ends the loop, so no partial list is returned.
        for (IDetector d : detectors.values()) out.add(d.detect(context));
        return Collections.unmodifiableList(out);
    }
}
