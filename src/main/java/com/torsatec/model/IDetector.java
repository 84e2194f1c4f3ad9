package com.torsatec.model;

import android.content.Context;

import kotlin.coroutines.Continuation;

/**
 * 所有检测器的基础接口。
 * 每个检测类目均实现此接口。
 */
public interface IDetector {
    /** 检测类目名称 */
    String getCategoryName();

    /** 类目图标名称 */
    String getCategoryIcon();

    /**
     * 执行检测
     */
    Object detect(Context context, Continuation continuation);
}
