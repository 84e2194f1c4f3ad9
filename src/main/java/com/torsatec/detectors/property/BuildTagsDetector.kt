/*
 * Property detector whose result comes entirely from EnhancedDetectors.buildTags().
 */
package com.torsatec.detectors.property

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.EnhancedDetectors

class BuildTagsDetector : IDetector {
    override val id = "prop_build_tags"
    override val name = "Build.TAGS检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 30
    /**
     * Neither overload passes the Context or ScanContext on, so the scan's shared data is not
     * used.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext) = EnhancedDetectors.buildTags()
    override suspend fun detect(context: Context) = EnhancedDetectors.buildTags()
}
