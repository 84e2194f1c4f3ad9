/*
 * Abstracts every host read the probes need, one method per source, each returning an Observation
 * so an implementation can report a capability as unsupported, denied or failed instead of
 * throwing. The parameterised queries take the names or paths to check and return the hits among
 * those inputs.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Observation;

import java.util.Map;
import java.util.Set;

/** 所有宿主读取能力的统一入口。 */
public interface ProbeEnvironment {
    Observation<Set<String>> packageManagerPackages();
    Observation<Set<String>> targetedPackages(Set<String> packageNames);
    Observation<Set<String>> usageStatsPackages();
    Observation<Set<String>> shellPackages();
    Observation<Set<String>> dataDirectoryPackages();
    Observation<Set<String>> processNames();
    Observation<Set<String>> threadNames();
    Observation<Set<String>> stackFrames();
    Observation<String> selfMaps();
    Observation<String> zygoteMaps();
    Observation<String> procModules();
    Observation<Map<String, String>> systemProperties();
    Observation<Map<String, String>> environmentVariables();
    Observation<Set<Integer>> listeningPorts();
    Observation<Set<String>> hookClasses();
    Observation<Set<String>> nativeSignals();
    /**
     * Takes the paths to look for; JvmProbeEnvironment ignores the argument and reports
     * unsupported.
     */
    Observation<Set<String>> nativePathHits(Set<String> paths);
    Observation<Set<String>> nativeProcessHits(Set<String> processNames);
    Observation<Set<String>> nativeSocketSignals();
    Observation<String> nativeInjectionReport();
    Observation<String> mountInfo();
    Observation<DeviceIdentity> deviceIdentity();
    /**
     * Checks one path per call, unlike the batch native queries above.
     */
    Observation<Boolean> pathExists(String path);
}
