/*
 * Immutable bundle of one detector's outcome: its id, the display status, the internal verdict,
 * the input coverage, the reported items and the evidence behind them. The constructor null-checks
 * the four scalar fields. It copies both lists before wrapping them read-only, so a caller can
 * keep mutating its own lists without changing the stored result.
 */
package com.torsatec.guard.v2.api;

import com.torsatec.guard.v2.model.Coverage;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.InternalVerdict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 探针结果与其证据的不可变聚合。 */
public final class DetectorResult {
    private final String detectorId;
    private final DetectionStatus status;
    private final InternalVerdict internalVerdict;
    private final Coverage coverage;
    private final List<DetectionItem> items;
    private final List<Evidence> evidence;

    public DetectorResult(String detectorId, DetectionStatus status, InternalVerdict internalVerdict,
                          Coverage coverage, List<DetectionItem> items, List<Evidence> evidence) {
        this.detectorId = Objects.requireNonNull(detectorId, "detectorId");
        this.status = Objects.requireNonNull(status, "status");
        this.internalVerdict = Objects.requireNonNull(internalVerdict, "internalVerdict");
        this.coverage = Objects.requireNonNull(coverage, "coverage");
        // Copying before wrapping detaches the stored lists from the caller's. A null items or
        // evidence list throws NullPointerException from the ArrayList copy constructor.
        this.items = Collections.unmodifiableList(new ArrayList<DetectionItem>(items));
        this.evidence = Collections.unmodifiableList(new ArrayList<Evidence>(evidence));
    }

    public String getDetectorId() { return detectorId; }
    public DetectionStatus getStatus() { return status; }
    public InternalVerdict getInternalVerdict() { return internalVerdict; }
    public Coverage getCoverage() { return coverage; }
    public List<DetectionItem> getItems() { return items; }
    public List<Evidence> getEvidence() { return evidence; }
}
