/*
 * Template for probes. detect creates fresh evidence and required-source collections, lets the
 * subclass's collect fill them, and passes both to ResultAggregator.aggregate along with the
 * probe's id and name. An exception escaping collect becomes a probe.exception coverage gap
 * instead of propagating, so detect still returns a result.
 */
package com.torsatec.guard.v2.probes;

import com.torsatec.guard.v2.ResultAggregator;
import com.torsatec.guard.v2.api.DetectorResult;
import com.torsatec.guard.v2.api.IDetector;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.ProbeContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 提供探针模板和统一异常分类。 */
abstract class AbstractProbe implements IDetector {
    @Override
    public final DetectorResult detect(ProbeContext context) {
        List<Evidence> evidence = new ArrayList<Evidence>();
        Set<String> required = new LinkedHashSet<String>();
        // A SecurityException is recorded as DENIED and any other Throwable as ERROR. Either way,
        // probe.exception is also made required, so the failure counts as missing coverage.
        // Evidence added before the throw is kept.
        try {
            collect(context, evidence, required);
        } catch (SecurityException e) {
            evidence.add(Evidence.unavailable("probe.exception", Evidence.Availability.DENIED,
                    e.getClass().getSimpleName() + ": " + message(e)));
            required.add("probe.exception");
        } catch (Throwable e) {
            evidence.add(Evidence.unavailable("probe.exception", Evidence.Availability.ERROR,
                    e.getClass().getSimpleName() + ": " + message(e)));
            required.add("probe.exception");
        }
        return ResultAggregator.aggregate(getId(), getName(), evidence, required);
    }

    protected abstract void collect(ProbeContext context, List<Evidence> evidence,
                                    Set<String> requiredSources);

    protected static void require(Set<String> required, String... sources) {
        for (String source : sources) required.add(source);
    }

    private static String message(Throwable throwable) {
        return throwable.getMessage() == null ? "无错误详情" : throwable.getMessage();
    }
}
