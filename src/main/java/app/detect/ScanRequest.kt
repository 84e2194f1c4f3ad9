package app.detect

import android.content.Context
import com.torsatec.core.models.IDetector

/** What one scan runs: the detectors, in order, and the Context they read the device through. */
class ScanRequest(val context: Context, val detectors: List<IDetector>)
