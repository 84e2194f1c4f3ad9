/*
 * Single lookup returning candidate models for an identity; the Observation wrapper lets a catalog
 * report unsupported rather than an empty list.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Observation;

import java.util.List;

/** 按设备身份查找机型候选项的候选库。 */
public interface DeviceCatalog {
    Observation<List<DeviceCandidate>> findCandidates(DeviceIdentity identity);
}
