/*
 * Single-method contract that supplies policy package names wrapped in an Observation.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.Observation;

import java.util.Set;

/** 既有违规应用清单注入点。 */
public interface PolicyAppCatalog {
    Observation<Set<String>> packageIds();
}
