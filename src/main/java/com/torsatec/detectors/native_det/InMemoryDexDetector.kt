/*
 * Exposes the in-memory dex check as a NATIVE-category IDetector. The result comes straight from
 * LegacyNativeDetectors.inMemoryDex(), and both detect overloads return that same result.
 */
package com.torsatec.detectors.native_det

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.LegacyNativeDetectors

/**
 * 内存Dex加载检测：检测工作委托给 LegacyNativeDetectors.inMemoryDex()。
 */
class InMemoryDexDetector : IDetector {

    override val id = "inmemory_dex"
    override val name = "内存Dex加载检测"
    override val category = DetectorCategory.NATIVE
    override val priority = 118

    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.inMemoryDex()
    }

    /**
     * The ScanContext is ignored. The call forwards to the single-argument overload, so shared
     * scan state cannot change this detector's outcome.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return detect(context)
    }
}
