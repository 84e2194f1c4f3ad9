/*
 * Summarizes which input sources a verdict needed and which actually delivered data. calculate
 * sorts each evidence source into available or unavailable by its availability. It then adds to
 * unavailable every required source that never showed up as available. describe renders this as a
 * short status string, listing sources in insertion order.
 */
package com.torsatec.guard.v2.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 说明结论需要的输入覆盖；缺失的必需输入计为不可用。 */
public final class Coverage {
    private final Set<String> requiredSources;
    private final Set<String> availableSources;
    private final Set<String> unavailableSources;

    private Coverage(Set<String> requiredSources, Set<String> availableSources,
                     Set<String> unavailableSources) {
        this.requiredSources = Collections.unmodifiableSet(requiredSources);
        this.availableSources = Collections.unmodifiableSet(availableSources);
        this.unavailableSources = Collections.unmodifiableSet(unavailableSources);
    }

    public static Coverage calculate(List<Evidence> evidence, Set<String> requiredSources) {
        Set<String> required = new LinkedHashSet<String>(requiredSources);
        Set<String> available = new LinkedHashSet<String>();
        Set<String> unavailable = new LinkedHashSet<String>();
        for (Evidence item : evidence) {
            if (item.getAvailability() == Evidence.Availability.AVAILABLE) available.add(item.getSource());
            else unavailable.add(item.getSource());
        }
        // A source can sit in both sets when one entry for it was available and another was not.
        // Example: required {a,b}, evidence a AVAILABLE and c DENIED gives available {a} and
        // unavailable {c,b}.
        for (String source : required) {
            if (!available.contains(source)) unavailable.add(source);
        }
        return new Coverage(required, available, unavailable);
    }

    public boolean isComplete() { return availableSources.containsAll(requiredSources); }
    public Set<String> getRequiredSources() { return requiredSources; }
    public Set<String> getAvailableSources() { return availableSources; }
    public Set<String> getUnavailableSources() { return unavailableSources; }

    public String describe() {
        List<String> missing = new ArrayList<String>();
        for (String source : requiredSources) {
            if (!availableSources.contains(source)) missing.add(source);
        }
        // Complete means every required source is available. Any unavailable source, required or
        // not, turns the text into required-complete.
        if (isComplete()) {
            return unavailableSources.isEmpty() ? "coverage=complete"
                    : "coverage=required-complete, unavailable=" + unavailableSources;
        }
        return "coverage=partial, missing=" + missing + ", unavailable=" + unavailableSources;
    }
}
