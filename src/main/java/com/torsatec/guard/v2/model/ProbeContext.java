/*
 * Holds the three dependencies a detector reads from: the probe environment, the device catalog
 * and the policy app catalog. All three are required at construction and exposed through getters,
 * so a detector gets every input through this one object passed to detect.
 */
package com.torsatec.guard.v2.model;

import com.torsatec.guard.v2.spi.DeviceCatalog;
import com.torsatec.guard.v2.spi.PolicyAppCatalog;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.Objects;

/** 探针所需依赖的聚合。 */
public final class ProbeContext {
    private final ProbeEnvironment environment;
    private final DeviceCatalog deviceCatalog;
    private final PolicyAppCatalog policyAppCatalog;

    public ProbeContext(ProbeEnvironment environment,
                        DeviceCatalog deviceCatalog,
                        PolicyAppCatalog policyAppCatalog) {
        this.environment = Objects.requireNonNull(environment, "environment");
        this.deviceCatalog = Objects.requireNonNull(deviceCatalog, "deviceCatalog");
        this.policyAppCatalog = Objects.requireNonNull(policyAppCatalog, "policyAppCatalog");
    }

    public ProbeEnvironment getEnvironment() { return environment; }
    public DeviceCatalog getDeviceCatalog() { return deviceCatalog; }
    public PolicyAppCatalog getPolicyAppCatalog() { return policyAppCatalog; }
}
