/*
 * Typed result of reading an input that keeps a present value apart from the reason it is missing:
 * denied, timeout, error or unsupported. Only available carries a value, and that value must be
 * non-null. getValue throws in every other state, so callers check isAvailable before unwrapping,
 * as the spoof probe does.
 */
package com.torsatec.guard.v2.model;

import java.util.Objects;

/** 输入观测的类型化可用性；空值绝不代表“未检测到”。 */
public final class Observation<T> {
    private final Evidence.Availability availability;
    private final T value;
    private final String detail;

    private Observation(Evidence.Availability availability, T value, String detail) {
        this.availability = Objects.requireNonNull(availability, "availability");
        this.value = value;
        // A null detail is stored as an empty string, so getDetail never returns null.
        this.detail = detail == null ? "" : detail;
    }

    public static <T> Observation<T> available(T value) {
        return new Observation<T>(Evidence.Availability.AVAILABLE, Objects.requireNonNull(value, "value"), "");
    }

    public static <T> Observation<T> denied(String detail) { return new Observation<T>(Evidence.Availability.DENIED, null, detail); }
    public static <T> Observation<T> timeout(String detail) { return new Observation<T>(Evidence.Availability.TIMEOUT, null, detail); }
    public static <T> Observation<T> error(String detail) { return new Observation<T>(Evidence.Availability.ERROR, null, detail); }
    public static <T> Observation<T> unsupported(String detail) { return new Observation<T>(Evidence.Availability.UNSUPPORTED, null, detail); }

    public boolean isAvailable() { return availability == Evidence.Availability.AVAILABLE; }
    public Evidence.Availability getAvailability() { return availability; }

    public T getValue() {
        // Throws IllegalStateException naming the availability instead of handing out the null
        // held by non-available observations.
        if (!isAvailable()) throw new IllegalStateException("observation unavailable: " + availability);
        return value;
    }

    public String getDetail() { return detail; }
}
