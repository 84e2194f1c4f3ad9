package com.torsatec.guard.v2.api;

/** 严重度。 */
public enum Severity { LOW, MEDIUM, HIGH, CRITICAL }
