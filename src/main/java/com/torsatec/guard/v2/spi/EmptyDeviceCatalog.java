/*
 * Null-object device catalog with no state.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Observation;

import java.util.List;

/** 不携带设备候选库的默认实现，始终返回 unsupported。 */
public final class EmptyDeviceCatalog implements DeviceCatalog {
    @Override
    public Observation<List<DeviceCandidate>> findCandidates(DeviceIdentity identity) {
        // Ignores the identity; returning unsupported rather than an empty list keeps callers from
        // reading missing data as no match.
        return Observation.unsupported("未配置机型候选库");
    }
}
