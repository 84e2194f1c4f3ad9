/*
 * Turns a ProcessEvidence snapshot, gathered with the shared process keyword list, into three
 * report items: all visible processes with their sources, the third-party subset, and a
 * keyword-hit item. The hit item is FAIL with HIGH severity when any record was flagged, and PASS
 * otherwise. A thrown error, or a snapshot with no source or no records, ends in
 * GuardResults.empty().
 */
package com.torsatec.guard;

import android.content.Context;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorCategory;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.IDetector;
import com.torsatec.core.models.ScanContext;
import com.torsatec.core.models.Severity;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * 类职责：查询当前进程权限可以看到的进程列表 / 功能：收集全部可见进程，并识别包含风险关键词的进程证据。
 */
public final class ProcVisibleProcessesDetector implements IDetector {

    private static final String[] KEYWORDS = GuardConstants.PROCESS_KEYWORDS;

    /**
     * Returns a copy so callers cannot alter the shared keyword array that detect passes to
     * ProcessEvidence.
     */
    static String[] riskKeywordsForTest() {
        return KEYWORDS.clone();
    }

    @Override
    public String getId() {
        return "proc_visible_processes";
    }

    @Override
    public String getName() {
        return "进程可见性检测";
    }

    @Override
    public DetectorCategory getCategory() {
        return DetectorCategory.PROCESS;
    }


    @Override
    public int getPriority() {
        return 61;
    }

    @Override
    public long getTimeout() {
        return 8000;
    }

    /**
     * Runs synchronously and returns the result object itself, so the Continuation is never used
     * and the call completes without suspending.
     */
    @Override
    public Object detect(Context context, Continuation<? super DetectorResult> continuation) {
        try {
            ProcessEvidence.Snapshot snapshot = ProcessEvidence.collect(context, KEYWORDS);
            if (!snapshot.hasSource() || snapshot.records.isEmpty()) return GuardResults.empty();
            List<DetectionItem> items = new ArrayList<DetectionItem>();
            String all = snapshot.render(context.getPackageManager(), false);
            String thirdParty = snapshot.render(context.getPackageManager(), true);
            items.add(new DetectionItem("系统允许看到的全部进程", DetectionStatus.PASS, all + "\n来源=" + snapshot.sources, Severity.LOW));
            items.add(new DetectionItem("可见第三方应用进程", DetectionStatus.PASS, thirdParty, Severity.LOW));
            if (!snapshot.risks.isEmpty())
                items.add(new DetectionItem("可疑进程命中", DetectionStatus.FAIL, snapshot.risks.toString(), Severity.HIGH));
            else
                items.add(new DetectionItem("可疑进程命中", DetectionStatus.PASS, "在当前可见进程中未命中风险关键词", Severity.LOW));
            return new DetectorResult.Success(items);
        } catch (Throwable t) {
            // The throwable goes to GuardResults.rethrowCancellation first; only if that call
            // returns does the detector fall back to an empty result.
            GuardResults.rethrowCancellation(t);
            return GuardResults.empty();
        }
    }

    /**
     * The ScanContext is ignored, so both entry points produce the same result.
     */
    @Override
    public Object detect(Context context, ScanContext scanContext, Continuation<? super DetectorResult> continuation) {
        return detect(context, continuation);
    }
}
