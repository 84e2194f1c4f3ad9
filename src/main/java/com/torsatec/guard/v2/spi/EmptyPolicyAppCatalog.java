/*
 * Null-object policy catalog with no state or data.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.Observation;

import java.util.Set;

/** 未注入应用清单时的默认实现，始终返回 unsupported。 */
public final class EmptyPolicyAppCatalog implements PolicyAppCatalog {
    @Override
    public Observation<Set<String>> packageIds() {
        // Unsupported rather than an empty set, so an absent catalog is not taken to mean that no
        // apps are flagged.
        return Observation.unsupported("未注入 APK 既有违规应用清单");
    }
}
