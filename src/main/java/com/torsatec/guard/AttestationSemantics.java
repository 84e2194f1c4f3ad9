/*
 * Builds detector results for attestation and boot checks. The two key checks hand off to one
 * attestation probe with different labels. The boot-hash check reads boot properties from a shared
 * scan context, validates the vbmeta digest, and cross-checks four boot properties against a live
 * getprop call.
 */
package com.torsatec.guard;

import android.content.Context;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.ScanContext;
import com.torsatec.core.models.Severity;

import java.util.ArrayList;
import java.util.List;

public final class AttestationSemantics {
    private AttestationSemantics() {}

    public static DetectorResult aospKey(Context context) {
        return FactorySystemIntegrityDetector.probeKeyAttestationOnly("AOSP密钥检测");
    }
    public static DetectorResult certChain(Context context) {
        return FactorySystemIntegrityDetector.probeKeyAttestationOnly("证书链检测");
    }
    public static DetectorResult bootHash(Context context, ScanContext sharedContext) {
        try {
            List<DetectionItem> items = new ArrayList<>();
            String digest = sharedContext == null ? null : sharedContext.getBootProperties().get("ro.boot.vbmeta.digest");
            // Passes only for exactly 64 hex characters that are not all '0'. A 64-zero digest or
            // a 40-character one takes the failure branch, while a null or empty digest adds no
            // item.
            if (digest != null && digest.length() > 0 && digest.matches("^[0-9a-fA-F]{64}$") && !allZero(digest)) {
                items.add(new DetectionItem("启动哈希检查", DetectionStatus.PASS, "vbmeta digest存在且格式正确：" + digest.substring(0, 16) + "…", Severity.LOW));
            } else if (digest != null && digest.length() > 0) {
                items.add(new DetectionItem("启动哈希异常", DetectionStatus.FAIL, "vbmeta digest为空值以外的格式/全零异常：" + digest, Severity.CRITICAL));
            }
            String[] names = {"ro.boot.verifiedbootstate", "ro.boot.flash.locked", "ro.boot.vbmeta.device_state", "ro.boot.veritymode"};
            for (String name : names) {
                String contextValue = sharedContext == null ? null : sharedContext.getBootProperties().get(name);
                // Each getprop call is limited to 900 ms. A timeout, launch failure or non-zero
                // exit gives an empty value, which, like a missing context value, skips the
                // conflict check.
                CommandProbe.Result r = CommandProbe.run(900, "/system/bin/getprop", name);
                String getpropValue = r.usable() ? r.output.trim() : "";
                if (contextValue != null && contextValue.length() > 0 && getpropValue.length() > 0 && !contextValue.equals(getpropValue)) {
                    items.add(new DetectionItem("启动属性多源冲突[" + name + "]", DetectionStatus.FAIL, "ScanContext=" + contextValue + ", getprop=" + getpropValue, Severity.CRITICAL));
                }
            }
            // No items gives the shared empty result rather than an empty success. This includes a
            // null context, where no conflict can be reported.
            return items.isEmpty() ? GuardResults.empty() : new DetectorResult.Success(items);
        } catch (Throwable t) {
            // Cancellation is rethrown before any other failure is turned into an empty result.
            GuardResults.rethrowCancellation(t);
            return GuardResults.empty();
        }
    }
    /**
     * Without a scan context there is nothing to compare, so this overload always returns the
     * empty result.
     */
    public static DetectorResult bootHash(Context context) { return GuardResults.empty(); }
    private static boolean allZero(String s) {
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) != '0') return false;
        return true;
    }
}
