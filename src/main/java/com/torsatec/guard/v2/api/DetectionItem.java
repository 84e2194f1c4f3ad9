/*
 * Immutable record of one reported check: a name, a display status, a severity and a detail text.
 * toString joins them in name, status, severity, detail order.
 */
package com.torsatec.guard.v2.api;

import java.util.Objects;

/** 检测项视图。 */
public final class DetectionItem {
    private final String name;
    private final DetectionStatus status;
    private final String detail;
    private final Severity severity;

    /**
     * All four arguments are mandatory. A null throws NullPointerException naming the offending
     * parameter.
     */
    public DetectionItem(String name, DetectionStatus status, String detail, Severity severity) {
        this.name = Objects.requireNonNull(name, "name");
        this.status = Objects.requireNonNull(status, "status");
        this.detail = Objects.requireNonNull(detail, "detail");
        this.severity = Objects.requireNonNull(severity, "severity");
    }

    public String getName() { return name; }
    public DetectionStatus getStatus() { return status; }
    public String getDetail() { return detail; }
    public Severity getSeverity() { return severity; }

    @Override
    public String toString() {
        return "DetectionItem{" + name + "," + status + "," + severity + "," + detail + "}";
    }
}
