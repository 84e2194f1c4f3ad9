/*
 * Detector contract: an id, a display name, and a detect call driven by ProbeContext.
 */
package com.torsatec.guard.v2.api;

import com.torsatec.guard.v2.model.ProbeContext;

/** 探针接口：依赖通过 ProbeContext 传入。 */
public interface IDetector {
    String getId();

    String getName();

    DetectorResult detect(ProbeContext context);
}
