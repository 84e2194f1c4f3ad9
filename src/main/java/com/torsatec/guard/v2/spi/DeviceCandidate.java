/*
 * Contract for one candidate device model, judged against a DeviceIdentity with a three-way Match
 * result, plus an id and a description.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.DeviceIdentity;

/** 机型指纹候选项，用于判断当前设备身份是否与候选机型相符。 */
public interface DeviceCandidate {
    enum Match { MATCH, CONFLICT, INDETERMINATE }

    /** 比较候选机型信息与当前设备身份，返回结构化的匹配结果。 */
    Match assess(DeviceIdentity identity);

    String getId();

    String describe(DeviceIdentity identity);
}
