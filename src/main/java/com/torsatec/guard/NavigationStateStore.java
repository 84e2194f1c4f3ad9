/*
 * Keeps one process-wide snapshot of a screen object, a result list and an elapsed time in static
 * fields, with every access synchronized on the class, so saved values persist until clear()
 * resets them.
 */
package com.torsatec.guard;

import java.util.Collections;
import java.util.List;

public final class NavigationStateStore {
    private static Object screen;
    private static List<?> results = Collections.emptyList();
    private static Long elapsedTimeMs = 0L;
    private NavigationStateStore() {}
    @SuppressWarnings("unchecked") public static synchronized <T> T initialScreen(T fallback) { return screen != null ? (T) screen : fallback; }
    @SuppressWarnings("unchecked") public static synchronized <T> List<T> initialResults(List<T> fallback) { return results != null && !results.isEmpty() ? (List<T>) results : fallback; }
    /**
     * A saved elapsed time of exactly 0 looks the same as nothing saved, so the fallback is
     * returned; an empty result list behaves the same way in initialResults.
     */
    public static synchronized Long initialElapsed(Long fallback) { return elapsedTimeMs != null && elapsedTimeMs != 0L ? elapsedTimeMs : fallback; }
    public static synchronized void saveScreen(Object value) { screen = value; }
    public static synchronized void saveResult(List<?> nextResults, long nextElapsedTimeMs) { results = nextResults == null ? Collections.emptyList() : nextResults; elapsedTimeMs = nextElapsedTimeMs; }
    public static synchronized void clear() { screen = null; results = Collections.emptyList(); elapsedTimeMs = 0L; }
}
