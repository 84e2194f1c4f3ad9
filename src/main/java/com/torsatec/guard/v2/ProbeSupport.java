/*
 * Turns one Observation, or in `paths` one batch of path checks, into exactly one Evidence entry
 * appended to the caller's list, for `ResultAggregator` to weigh later. Every helper first checks
 * availability. An unavailable observation becomes unavailable evidence that carries its
 * availability and detail. Otherwise the value is matched and the result is recorded as positive,
 * with the caller's kind and strength, or as negative. Keyword helpers match case-insensitive
 * substrings. `exactMatches` uses exact, case-sensitive set membership.
 */
package com.torsatec.guard.v2;

import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ProbeSupport {

    private ProbeSupport() {
    }

    public static void exactMatches(
            Observation<Set<String>> obs,
            String source,
            Collection<String> matchable,
            Evidence.Kind kind,
            Evidence.Strength strength,
            List<Evidence> evidence) {
        if (!obs.isAvailable()) {
            evidence.add(Evidence.unavailable(source, obs.getAvailability(), obs.getDetail()));
            return;
        }
        // Both sides are copied so that `retainAll` never mutates the observed set or the caller's
        // collection, and hits keep the observation's order. Example: observed {a, b, c} and
        // matchable [c, x] give hits [c].
        Set<String> hits = new LinkedHashSet<>(obs.getValue());
        hits.retainAll(new LinkedHashSet<>(matchable));
        if (hits.isEmpty()) {
            evidence.add(Evidence.negative(source, "未命中精确标识"));
        } else {
            // The message prefix follows the kind. INSTALLED, ACTIVE and RESIDUE each get their
            // own prefix, and every other kind gets the generic hit prefix.
            String prefix = kind == Evidence.Kind.INSTALLED ? "安装存在="
                : kind == Evidence.Kind.ACTIVE ? "活动存在=" : kind == Evidence.Kind.RESIDUE ? "残留存在=" : "命中=";
            evidence.add(Evidence.positive(source, kind, strength, prefix + hits));
        }
    }

    public static void textKeywords(
            Observation<String> obs,
            String source,
            Collection<String> keywords,
            Evidence.Kind kind,
            Evidence.Strength strength,
            List<Evidence> evidence) {
        if (!obs.isAvailable()) {
            evidence.add(Evidence.unavailable(source, obs.getAvailability(), obs.getDetail()));
            return;
        }
        String lower = obs.getValue().toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (String keyword : keywords) {
            // The reported hit is the keyword as the caller wrote it, not the matched text.
            // Keyword "lsposed" against the text "Found LSPosed" records "lsposed".
            if (lower.contains(keyword.toLowerCase(Locale.ROOT))) hits.add(keyword);
        }
        if (hits.isEmpty()) {
            evidence.add(Evidence.negative(source, "未命中关键词"));
        } else {
            evidence.add(Evidence.positive(source, kind, strength, "命中=" + hits));
        }
    }

    public static void setKeywords(
            Observation<Set<String>> obs,
            String source,
            Collection<String> keywords,
            Evidence.Kind kind,
            Evidence.Strength strength,
            List<Evidence> evidence) {
        if (!obs.isAvailable()) {
            evidence.add(Evidence.unavailable(source, obs.getAvailability(), obs.getDetail()));
            return;
        }
        Set<String> hits = new LinkedHashSet<>();
        // Unlike `textKeywords`, the reported hit is the observed value, not the keyword. A value
        // matching several keywords is still recorded once because hits is a set.
        for (String value : obs.getValue()) {
            String lower = value.toLowerCase(Locale.ROOT);
            for (String keyword : keywords) {
                if (lower.contains(keyword.toLowerCase(Locale.ROOT))) hits.add(value);
            }
        }
        if (hits.isEmpty()) {
            evidence.add(Evidence.negative(source, "未命中关键词"));
        } else {
            evidence.add(Evidence.positive(source, kind, strength, "命中=" + hits));
        }
    }

    public static void stackFrameKeywords(
            Observation<Set<String>> obs,
            String source,
            Collection<String> keywords,
            Evidence.Kind kind,
            Evidence.Strength strength,
            List<Evidence> evidence) {
        if (!obs.isAvailable()) {
            evidence.add(Evidence.unavailable(source, obs.getAvailability(), obs.getDetail()));
            return;
        }

        // Remove this detector's own frames before keyword matching.
        Set<String> filtered = new LinkedHashSet<>();
        for (String value : obs.getValue()) {
            // Null entries are dropped here because trimming them would throw.
            if (value == null) continue;
            String trimmed = value.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.startsWith("com.torsatec.")) {
                continue;
            }
            filtered.add(value);
        }

        // The filtered frames are rewrapped as an available observation. Availability was already
        // checked above, so `setKeywords` only does the matching.
        setKeywords(Observation.available(filtered), source, keywords, kind, strength, evidence);
    }

    public static void nativeRiskSignals(
            Observation<Set<String>> obs,
            String source,
            List<Evidence> evidence) {
        classifiedRiskSignals(obs, source, "NativeGuard 自进程 Hook 风险", evidence);
    }

    public static void classifiedRiskSignals(
            Observation<Set<String>> obs,
            String source,
            String label,
            List<Evidence> evidence) {
        if (!obs.isAvailable()) {
            evidence.add(Evidence.unavailable(source, obs.getAvailability(), obs.getDetail()));
            return;
        }
        // No keywords apply here. Any non-empty set counts as an ACTIVE, HIGH positive whatever
        // its elements are, and `ResultAggregator` treats ACTIVE evidence as fail-grade.
        if (obs.getValue().isEmpty()) {
            evidence.add(Evidence.negative(source, label + "未命中"));
        } else {
            evidence.add(Evidence.positive(source, Evidence.Kind.ACTIVE, Evidence.Strength.HIGH,
                label + "=" + obs.getValue()));
        }
    }

    public static void classifiedTextReport(
            Observation<String> obs,
            String source,
            String label,
            List<Evidence> evidence) {
        if (!obs.isAvailable()) {
            evidence.add(Evidence.unavailable(source, obs.getAvailability(), obs.getDetail()));
            return;
        }
        // Trimming makes a whitespace-only report negative rather than positive.
        String value = obs.getValue().trim();
        if (value.isEmpty()) {
            evidence.add(Evidence.negative(source, label + "未命中"));
        } else {
            evidence.add(Evidence.positive(source, Evidence.Kind.ACTIVE, Evidence.Strength.HIGH,
                label + "=" + value));
        }
    }

    public static void propertyKeywords(
            Observation<Map<String, String>> obs,
            String source,
            Collection<String> keywords,
            Evidence.Kind kind,
            Evidence.Strength strength,
            List<Evidence> evidence) {
        if (!obs.isAvailable()) {
            evidence.add(Evidence.unavailable(source, obs.getAvailability(), obs.getDetail()));
            return;
        }
        Set<String> hits = new LinkedHashSet<>();
        for (Map.Entry<String, String> entry : obs.getValue().entrySet()) {
            // Key and value are joined with "=" so a keyword can match either side, or text
            // spanning both. Only the property key is recorded as the hit.
            String line = (entry.getKey() + "=" + entry.getValue()).toLowerCase(Locale.ROOT);
            for (String keyword : keywords) {
                if (line.contains(keyword.toLowerCase(Locale.ROOT))) hits.add(entry.getKey());
            }
        }
        if (hits.isEmpty()) {
            evidence.add(Evidence.negative(source, "未命中属性关键词"));
        } else {
            evidence.add(Evidence.positive(source, kind, strength, "命中属性=" + hits));
        }
    }

    public static void paths(
            ProbeEnvironment env,
            Collection<String> paths,
            String source,
            Evidence.Kind kind,
            Evidence.Strength strength,
            List<Evidence> evidence) {
        Set<String> exists = new LinkedHashSet<>();
        boolean unavailable = false;
        List<String> unavailablePaths = new ArrayList<>();
        for (String path : paths) {
            // `env.pathExists` is called once per path, in collection order. A denied or missing
            // observation does not stop the loop.
            Observation<Boolean> existsObservation = env.pathExists(path);
            if (!existsObservation.isAvailable()) {
                unavailable = true;
                unavailablePaths.add(path + "=" + existsObservation.getAvailability());
            } else if (existsObservation.getValue()) {
                exists.add(path);
            }
        }
        // Found paths take priority. With path A present and path B unobservable, the result is
        // positive with [A], and B's unavailability is not reported.
        if (!exists.isEmpty()) {
            evidence.add(Evidence.positive(source, kind, strength, "命中路径=" + exists));
        } else if (unavailable) {
            // The unavailable result always uses DENIED, whatever availability each path actually
            // reported. The per-path availabilities appear only in the message.
            evidence.add(Evidence.unavailable(source, Evidence.Availability.DENIED, "部分路径不可观测=" + unavailablePaths));
        } else {
            evidence.add(Evidence.negative(source, "目标路径均不存在"));
        }
    }

    /**
     * Duplicate arguments collapse to one entry while first-seen order is kept.
     */
    public static Set<String> set(String... values) {
        Set<String> set = new LinkedHashSet<>();
        for (String value : values) set.add(value);
        return set;
    }
}
