/*
 * Normalized unit of evidence: a source name plus kind, disposition, availability, strength and
 * message, none of them null. The private constructor is reached only through three factories that
 * fix consistent combinations. positive is an available finding of the given kind and strength.
 * negative is an available LOW-strength absence. unavailable records a coverage gap that
 * Coverage.calculate files under unavailable sources.
 */
package com.torsatec.guard.v2.model;

import java.util.Objects;

/** 规范化证据。 */
public final class Evidence {
    public enum Kind { ACTIVE, INSTALLED, RESIDUE, CONSISTENCY, ABSENCE, COVERAGE }

    public enum Disposition { POSITIVE, NEGATIVE, UNKNOWN, ERROR }

    public enum Availability { AVAILABLE, DENIED, TIMEOUT, ERROR, UNSUPPORTED }

    public enum Strength { LOW, MEDIUM, HIGH }

    private final String source;
    private final Kind kind;
    private final Disposition disposition;
    private final Availability availability;
    private final Strength strength;
    private final String message;

    private Evidence(String source, Kind kind, Disposition disposition,
                     Availability availability, Strength strength, String message) {
        this.source = Objects.requireNonNull(source, "source");
        this.kind = Objects.requireNonNull(kind, "kind");
        this.disposition = Objects.requireNonNull(disposition, "disposition");
        this.availability = Objects.requireNonNull(availability, "availability");
        this.strength = Objects.requireNonNull(strength, "strength");
        this.message = Objects.requireNonNull(message, "message");
    }

    public static Evidence positive(String source, Kind kind, Strength strength, String message) {
        return new Evidence(source, kind, Disposition.POSITIVE, Availability.AVAILABLE, strength, message);
    }

    public static Evidence negative(String source, String message) {
        return new Evidence(source, Kind.ABSENCE, Disposition.NEGATIVE, Availability.AVAILABLE,
                Strength.LOW, message);
    }

    /**
     * AVAILABLE is rejected because Coverage.calculate would then count the source as covered even
     * though no result exists.
     */
    public static Evidence unavailable(String source, Availability availability, String message) {
        if (availability == Availability.AVAILABLE) {
            throw new IllegalArgumentException("unavailable evidence cannot be AVAILABLE");
        }
        // ERROR maps to an ERROR disposition, while DENIED, TIMEOUT and UNSUPPORTED map to
        // UNKNOWN. Kind is fixed at COVERAGE and strength at HIGH.
        Disposition disposition = availability == Availability.ERROR
                ? Disposition.ERROR : Disposition.UNKNOWN;
        return new Evidence(source, Kind.COVERAGE, disposition, availability, Strength.HIGH, message);
    }

    public String getSource() { return source; }
    public Kind getKind() { return kind; }
    public Disposition getDisposition() { return disposition; }
    public Availability getAvailability() { return availability; }
    public Strength getStrength() { return strength; }
    public String getMessage() { return message; }
}
