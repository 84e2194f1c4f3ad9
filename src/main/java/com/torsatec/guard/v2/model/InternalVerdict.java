package com.torsatec.guard.v2.model;

/** 内部判定层，比展示状态多出 UNKNOWN。 */
public enum InternalVerdict { PASS, WARNING, FAIL, UNKNOWN }
