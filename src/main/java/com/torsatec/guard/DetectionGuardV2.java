package com.torsatec.guard;

import android.content.Context;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.ScanContext;
import com.torsatec.core.models.Severity;
import com.torsatec.guard.v2.api.DetectionStatus;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.ProbeContext;
import com.torsatec.guard.v2.spi.BuiltInPolicyAppCatalog;
import com.torsatec.guard.v2.spi.DeviceCatalog;
import com.torsatec.guard.v2.spi.PolicyAppCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 旧检测器入口：先调用 v2 核心，再把结果转成旧 DetectionItem。
 */
public final class DetectionGuardV2 {

    private static final com.torsatec.guard.v2.DetectionGuardV2 CORE =
            new com.torsatec.guard.v2.DetectionGuardV2();
    private static final PolicyAppCatalog policyAppCatalog = new BuiltInPolicyAppCatalog();
    private static final Pattern PACKAGE_ID = Pattern.compile("(?:[A-Za-z0-9_]+\\.)+[A-Za-z0-9_]+");
    private static volatile DeviceCatalog deviceCatalog;

    private DetectionGuardV2() {
    }

    /** 注入设备目录；未设置时使用 PinnedAssetDeviceCatalog。 */
    public static void setDeviceCatalog(DeviceCatalog catalog) {
        deviceCatalog = Objects.requireNonNull(catalog, "catalog");
    }

    public static DetectorResult detectLsposed(Context context) {
        return run("lsp_hook", "LSPosed/LSP Hook 检测", context, null);
    }

    public static DetectorResult detectLsposed(Context ctx, ScanContext scanContext) {
        return run("lsp_hook", "LSPosed/LSP Hook 检测", ctx, scanContext);
    }

    public static DetectorResult detectMtManager(Context context) {
        return run("mt_manager", "MT 管理器检测", context, null);
    }

    public static DetectorResult detectMtManager(Context ctx, ScanContext scanContext) {
        return run("mt_manager", "MT 管理器检测", ctx, scanContext);
    }

    public static DetectorResult detectViolationApps(Context context) {
        return run("policy_apps", "违规应用探测", context, null);
    }

    public static DetectorResult detectViolationApps(Context ctx, ScanContext scanContext) {
        return run("policy_apps", "违规应用探测", ctx, scanContext);
    }

    public static DetectorResult detectKernelSu(Context context) {
        return run("kernelsu", "KernelSU 检测", context, null);
    }

    public static DetectorResult detectKernelSu(Context ctx, ScanContext scanContext) {
        return run("kernelsu", "KernelSU 检测", ctx, scanContext);
    }

    public static DetectorResult detectZygisk(Context context) {
        return run("zygisk", "Zygisk 注入检测", context, null);
    }

    public static DetectorResult detectZygisk(Context ctx, ScanContext scanContext) {
        return run("zygisk", "Zygisk 注入检测", ctx, scanContext);
    }

    public static DetectorResult detectInlineHook(Context context) {
        return run("hook", "Inline Hook 检测", context, null);
    }

    public static DetectorResult detectInlineHook(Context ctx, ScanContext scanContext) {
        return run("hook", "Inline Hook 检测", ctx, scanContext);
    }

    public static DetectorResult detectLsPlant(Context context) {
        return run("hook", "LSPlant Hook 检测", context, null);
    }

    public static DetectorResult detectLsPlant(Context ctx, ScanContext scanContext) {
        return run("hook", "LSPlant Hook 检测", ctx, scanContext);
    }

    public static DetectorResult detectDeviceSpoof(Context context) {
        return run("device_info_spoof", "设备信息伪装检测", context, null);
    }

    public static DetectorResult detectDeviceSpoof(Context ctx, ScanContext scanContext) {
        return run("device_info_spoof", "设备信息伪装检测", ctx, scanContext);
    }

    public static DetectorResult detectModelSpoof(Context context) {
        return run("model_spoof", "改机型检测", context, null);
    }

    public static DetectorResult detectModelSpoof(Context ctx, ScanContext scanContext) {
        return run("model_spoof", "改机型检测", ctx, scanContext);
    }

    public static DetectorResult detectZygoteInjection(Context context) {
        return run("zygote_injection", "Zygote 注入检测", context, null);
    }

    public static DetectorResult detectZygoteInjection(Context ctx, ScanContext scanContext) {
        return run("zygote_injection", "Zygote 注入检测", ctx, scanContext);
    }

    public static DetectorResult detectHiddenApps(Context context) {
        return run("hidden_app_list", "隐藏应用列表检测", context, null);
    }

    public static DetectorResult detectHiddenApps(Context ctx, ScanContext scanContext) {
        return run("hidden_app_list", "隐藏应用列表检测", ctx, scanContext);
    }

    public static DetectorResult enhanceLsposed(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "lsp_hook", "LSPosed/LSP Hook 检测", ctx, null);
    }

    public static DetectorResult enhanceLsposed(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "lsp_hook", "LSPosed/LSP Hook 检测", ctx, scanContext);
    }

    public static DetectorResult enhanceMtManager(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "mt_manager", "MT 管理器检测", ctx, null);
    }

    public static DetectorResult enhanceMtManager(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "mt_manager", "MT 管理器检测", ctx, scanContext);
    }

    public static DetectorResult enhanceViolationApps(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "policy_apps", "违规应用探测", ctx, null);
    }

    public static DetectorResult enhanceViolationApps(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "policy_apps", "违规应用探测", ctx, scanContext);
    }

    public static DetectorResult enhanceKernelSu(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "kernelsu", "KernelSU 检测", ctx, null);
    }

    public static DetectorResult enhanceKernelSu(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "kernelsu", "KernelSU 检测", ctx, scanContext);
    }

    public static DetectorResult enhanceZygisk(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "zygisk", "Zygisk 注入检测", ctx, null);
    }

    public static DetectorResult enhanceZygisk(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "zygisk", "Zygisk 注入检测", ctx, scanContext);
    }

    public static DetectorResult enhanceInlineHook(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "hook", "Inline Hook 检测", ctx, null);
    }

    public static DetectorResult enhanceInlineHook(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "hook", "Inline Hook 检测", ctx, scanContext);
    }

    public static DetectorResult enhanceLsPlant(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "hook", "LSPlant Hook 检测", ctx, null);
    }

    public static DetectorResult enhanceLsPlant(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "hook", "LSPlant Hook 检测", ctx, scanContext);
    }

    public static DetectorResult enhanceDeviceSpoof(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "device_info_spoof", "设备信息伪装检测", ctx, null);
    }

    public static DetectorResult enhanceDeviceSpoof(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "device_info_spoof", "设备信息伪装检测", ctx, scanContext);
    }

    public static DetectorResult enhanceModelSpoof(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "model_spoof", "改机型检测", ctx, null);
    }

    public static DetectorResult enhanceModelSpoof(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "model_spoof", "改机型检测", ctx, scanContext);
    }

    public static DetectorResult enhanceZygoteInjection(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "zygote_injection", "Zygote 注入检测", ctx, null);
    }

    public static DetectorResult enhanceZygoteInjection(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "zygote_injection", "Zygote 注入检测", ctx, scanContext);
    }

    public static DetectorResult enhanceHiddenApps(
            DetectorResult detectorResult, Context ctx) {
        return enhance(detectorResult, "hidden_app_list", "隐藏应用列表检测", ctx, null);
    }

    public static DetectorResult enhanceHiddenApps(
            DetectorResult detectorResult, Context ctx, ScanContext scanContext) {
        return enhance(detectorResult, "hidden_app_list", "隐藏应用列表检测", ctx, scanContext);
    }

    private static DetectorResult enhance(
            DetectorResult detectorResult,
            String detectorId,
            String itemName,
            Context ctx,
            ScanContext scanContext) {
        if (!(detectorResult instanceof DetectorResult.Success)) return detectorResult;
        try {
            DeviceCatalog catalog = deviceCatalog == null
                    ? new PinnedAssetDeviceCatalog(ctx)
                    : deviceCatalog;
            ProbeContext probeContext = new ProbeContext(
                    new AndroidProbeEnvironment(ctx, scanContext),
                    catalog,
                    policyAppCatalog);
            com.torsatec.guard.v2.api.DetectorResult v2 =
                    CORE.detect(detectorId, probeContext);
            DetectorResult merged = mergeConcrete((DetectorResult.Success) detectorResult, v2, itemName);
            return FalsePositiveFixes.appendCoverage(merged, v2);
        } catch (Throwable ignored) {
            return detectorResult;
        }
    }

    /** 把 v2 正证据对应的非 PASS 项合并进旧结果；无新增时原样返回。 */
    @SuppressWarnings("unchecked")
    private static DetectorResult mergeConcrete(
            DetectorResult.Success legacy,
            com.torsatec.guard.v2.api.DetectorResult v2,
            String itemName) {
        Set<String> positiveSources = new LinkedHashSet<>();
        for (Evidence evidence : v2.getEvidence()) {
            if (evidence.getDisposition() == Evidence.Disposition.POSITIVE) {
                positiveSources.add(evidence.getSource());
            }
        }
        if (positiveSources.isEmpty()) return legacy;

        List<DetectionItem> merged = new ArrayList<>(legacy.getItems());
        Set<String> existing = new LinkedHashSet<>();
        StringBuilder legacyEvidence = new StringBuilder();
        for (DetectionItem item : legacy.getItems()) {
            existing.add(itemKey(item));
            legacyEvidence.append('\n').append(item.getName()).append('\n').append(item.getDetail());
        }
        boolean changed = false;
        for (com.torsatec.guard.v2.api.DetectionItem item : v2.getItems()) {
            if (item.getStatus() == DetectionStatus.PASS) continue;
            int separator = item.getDetail().indexOf(':');
            if (separator <= 0) continue;
            String sourceId = item.getDetail().substring(0, separator);
            if (!positiveSources.contains(sourceId)) continue;
            DetectionItem legacyItem = new DetectionItem(
                    itemName,
                    status(item.getStatus()),
                    item.getDetail(),
                    severity(item.getSeverity()));
            if (existing.contains(itemKey(legacyItem))
                    || packageEvidenceAlreadyPresent(item.getDetail(), legacyEvidence.toString())) {
                continue;
            }
            merged.add(legacyItem);
            existing.add(itemKey(legacyItem));
            changed = true;
        }
        return changed ? new DetectorResult.Success(Collections.unmodifiableList(merged)) : legacy;
    }

    private static String itemKey(DetectionItem item) {
        return item.getName() + '\u0000' + item.getStatus() + '\u0000' + item.getDetail();
    }

    private static boolean packageEvidenceAlreadyPresent(String v2Detail, String legacyEvidence) {
        int separator = v2Detail.indexOf(':');
        String detail = separator >= 0 ? v2Detail.substring(separator + 1) : v2Detail;
        Matcher matcher = PACKAGE_ID.matcher(detail);
        boolean hasPackage = false;
        while (matcher.find()) {
            hasPackage = true;
            if (!legacyEvidence.contains(matcher.group())) return false;
        }
        return hasPackage;
    }

    private static DetectorResult run(
            String detectorId, String itemName, Context ctx, ScanContext scanContext) {
        try {
            DeviceCatalog catalog = deviceCatalog == null
                    ? new PinnedAssetDeviceCatalog(ctx)
                    : deviceCatalog;
            ProbeContext probeContext = new ProbeContext(
                    new AndroidProbeEnvironment(ctx, scanContext),
                    catalog,
                    policyAppCatalog);
            return convert(CORE.detect(detectorId, probeContext), itemName);
        } catch (Throwable t) {
            return warning(itemName, "检测异常，不能判定安全：" + describe(t));
        }
    }

    /** 把 v2 结果逐项转成旧模型；空结果时补一条 WARNING 项。 */
    private static DetectorResult convert(
            com.torsatec.guard.v2.api.DetectorResult result,
            String itemName) {
        List<DetectionItem> legacy = new ArrayList<>();
        for (com.torsatec.guard.v2.api.DetectionItem item : result.getItems()) {
            legacy.add(new DetectionItem(
                    itemName,
                    status(item.getStatus()),
                    item.getDetail(),
                    severity(item.getSeverity())));
        }
        if (legacy.isEmpty()) {
            legacy.add(new DetectionItem(
                    itemName,
                    com.torsatec.core.models.DetectionStatus.WARNING,
                    "检测结果为空，拒绝判定为安全；" + result.getCoverage().describe(),
                    Severity.HIGH));
        }
        return new DetectorResult.Success(Collections.unmodifiableList(legacy));
    }

    private static DetectorResult warning(String itemName, String message) {
        DetectionItem item = new DetectionItem(
                itemName,
                com.torsatec.core.models.DetectionStatus.WARNING,
                message,
                Severity.HIGH);
        return new DetectorResult.Success(Collections.singletonList(item));
    }

    private static com.torsatec.core.models.DetectionStatus status(DetectionStatus status) {
        switch (status) {
            case PASS:
                return com.torsatec.core.models.DetectionStatus.PASS;
            case FAIL:
                return com.torsatec.core.models.DetectionStatus.FAIL;
            default:
                return com.torsatec.core.models.DetectionStatus.WARNING;
        }
    }

    private static Severity severity(com.torsatec.guard.v2.api.Severity severity) {
        switch (severity) {
            case LOW:
                return Severity.LOW;
            case MEDIUM:
                return Severity.MEDIUM;
            case CRITICAL:
                return Severity.CRITICAL;
            default:
                return Severity.HIGH;
        }
    }

    private static String describe(Throwable t) {
        String message = t.getMessage();
        return t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
