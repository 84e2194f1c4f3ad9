package com.torsatec.guard.v2.api;

/** 对外展示状态。 */
public enum DetectionStatus { PASS, WARNING, FAIL }
