/*
 * Turns raw probe output and the shared Rules decisions into DetectionItem and DetectorResult
 * values for the guard checks. Native probes, /proc reads, getprop calls and an AndroidKeyStore
 * attestation flow each pass their raw data to a Rules method, and item() maps the returned
 * Decision to a status, severity and detail. A probe that cannot run, or that throws anything
 * except cancellation, becomes a diagnostic-only item rather than a pass or a risk. The diagnostic
 * flag is what countedStatus, diagnosticCount and displayItems read to keep such items out of risk
 * counts and the visible list.
 */
package com.torsatec.guard;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.torsatec.core.NativeBridge;
import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.Severity;
import com.torsatec.fix.Rules;
import com.torsatec.guard.v2.model.Evidence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Guard adapters for the shared false-positive rules. */
public final class FalsePositiveFixes {
    private FalsePositiveFixes() {}

    /**
     * Status 2 maps to FAIL with HIGH severity, 1 to WARNING and any other value to PASS, both
     * with LOW; for example status 1 gives WARNING/LOW. A diagnostic decision also gets a prefix
     * saying it is a coverage note not counted as risk, and the item keeps the diagnostic flag.
     */
    public static DetectionItem item(String title, Rules.Decision decision) {
        DetectionStatus status = decision.status == 2 ? DetectionStatus.FAIL
                : decision.status == 1 ? DetectionStatus.WARNING : DetectionStatus.PASS;
        Severity severity = decision.status == 2 ? Severity.HIGH : Severity.LOW;
        String detail = (decision.diagnostic ? "【检测覆盖提示，不计入风险】" : "") + decision.detail;
        return new DetectionItem(title, status, detail, severity, decision.diagnostic);
    }

    public static DetectorResult result(String title, Rules.Decision decision) {
        return new DetectorResult.Success(Collections.singletonList(item(title, decision)));
    }

    /**
     * A diagnostic decision is used so that a probe that could not run reads as unverified,
     * neither confirmed clear nor risky.
     */
    public static DetectorResult unavailable(String title) {
        return result(title, Rules.diagnostic("探针不可用，未完成验证；不代表已确认安全或存在异常"));
    }

    public static DetectorResult noCoverage() {
        return unavailable("原生检测覆盖提示");
    }

    public static DetectorResult failure(String title, Throwable thrown) {
        // Cancellation is rethrown so a cancelled scan stops instead of being recorded; any other
        // throwable becomes a diagnostic that names only its simple class name.
        if (thrown instanceof CancellationException) throw (CancellationException) thrown;
        return result(title, Rules.diagnostic("取证失败：" + thrown.getClass().getSimpleName() + "；未认定为风险"));
    }

    /**
     * The loaded-library check comes first so a missing native library gives an unavailable
     * diagnostic instead of a failure. Throwable is caught so that errors raised by the native
     * call, not only exceptions, go through failure().
     */
    public static DetectorResult binder() {
        if (!NativeRuntime.isLibraryLoaded()) return unavailable("Binder Hook检测");
        try {
            return result("Binder Hook检测", Rules.binder(NativeBridge.nativeCheckBinderHook()));
        } catch (Throwable thrown) {
            return failure("Binder Hook检测", thrown);
        }
    }

    /**
     * Same guard, call and catch order as binder(), with the SELinux policy probe.
     */
    public static DetectorResult selinux() {
        if (!NativeRuntime.isLibraryLoaded()) return unavailable("SELinux策略完整性检测");
        try {
            return result("SELinux策略完整性检测", Rules.selinux(NativeBridge.nativeCheckSELinuxPolicy()));
        } catch (Throwable thrown) {
            return failure("SELinux策略完整性检测", thrown);
        }
    }

    public static DetectorResult groups() {
        try {
            // A file larger than 64 KiB, or one that cannot be read, gives null here, which
            // triggers the id fallback below.
            String status = readBounded("/proc/self/status", 64 * 1024);
            // Fall back to the id command only when /proc/self/status has no Groups line.
            CommandProbe.Result probe;
            // Because of &&, the id command runs only when the Groups line is missing; a probe
            // that is not usable leaves id null.
            String id = (status == null || !Pattern.compile("(?m)^Groups:").matcher(status).find())
                    && (probe = CommandProbe.run(3000L, "/system/bin/id")).usable() ? probe.output : null;
            return result("Zygote权限限制", Rules.groups(status, id));
        } catch (Throwable thrown) {
            return failure("Zygote权限限制", thrown);
        }
    }

    /**
     * Reads the whole file as UTF-8 in 1024-char chunks. It returns null if the file cannot be
     * opened or read, or as soon as the text would pass limit characters, so a caller never gets a
     * partial file. The limit counts chars, not bytes.
     */
    private static String readBounded(String path, int limit) {
        try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            StringBuilder out = new StringBuilder();
            char[] buf = new char[1024];
            for (int n; (n = reader.read(buf)) != -1;) {
                if (out.length() + n > limit) return null;
                out.append(buf, 0, n);
            }
            return out.toString();
        } catch (IOException ignored) {
            return null;
        }
    }

    public static String property(String name) {
        // Only letters, digits, underscore, dot and hyphen may reach the getprop argument; any
        // other name, including null or empty, returns null without running a command.
        if (name == null || !name.matches("[A-Za-z0-9_.-]+")) return null;
        CommandProbe.Result result = CommandProbe.run(3000L, "/system/bin/getprop", name);
        if (!result.usable()) return null;
        String value = Rules.clean(result.output);
        // An empty value after cleaning is reported as null, so an unset property and an empty one
        // look the same to callers.
        return value.isEmpty() ? null : value;
    }

    public static Map<String, String> allProperties() {
        CommandProbe.Result result = CommandProbe.run(3000L, "/system/bin/getprop");
        Map<String, String> out = new LinkedHashMap<>();
        if (!result.usable()) return out;
        // Matches rows of the form "[key]: [value]". The lazy key stops at the first "]" and the
        // greedy value runs to the last "]" on the row. Rows that don't match are skipped. A
        // repeated key overwrites the earlier value but keeps its first insertion position.
        Pattern line = Pattern.compile("\\[(.+?)]\\s*:\\s*\\[(.*)]");
        for (String row : result.output.split("\\r?\\n")) {
            Matcher matcher = line.matcher(row);
            if (matcher.find()) out.put(matcher.group(1), matcher.group(2));
        }
        return out;
    }

    /**
     * Explicit hook or conflict verdicts are always risky; weaker risk flags are
     * handed to the shared rule together with the process identity fields.
     */
    public static boolean nativeProcessRisk(JSONObject record, String[] whitelist) {
        // optString yields an empty string for a missing key, so an absent verdict matches none of
        // the comparisons.
        String verdict = record.optString("verdict").toLowerCase(Locale.ROOT);
        boolean explicit = record.optBoolean("hooked") || record.optBoolean("duplicate_conflict")
                || verdict.equals("hooked") || verdict.equals("conflict");
        if (explicit) return true;
        boolean direct = record.optBoolean("risk") || record.optBoolean("suspect")
                || verdict.equals("risk") || verdict.equals("suspicious");
        // The six identity fields go to the rule in this fixed order; missing ones are passed as
        // empty strings.
        String[] keys = {"process", "name", "cmdline", "comm", "exe", "path"};
        String[] fields = new String[keys.length];
        for (int i = 0; i < fields.length; i++) fields[i] = record.optString(keys[i]);
        return Rules.sanitizeNativeProcessRisk(direct, fields, whitelist);
    }

    /**
     * Every field is replaced except the diagnostic flag, which is carried over from the source
     * item.
     */
    public static DetectionItem copyItem(DetectionItem item, String title, DetectionStatus status, String detail, Severity severity) {
        return new DetectionItem(title, status, detail, severity, item.isDiagnosticOnly());
    }

    /** Diagnostic items are excluded from risk accounting. */
    public static DetectionStatus countedStatus(DetectionItem item) {
        // A null return means the item does not count toward any status tally.
        return item.isDiagnosticOnly() ? null : item.getStatus();
    }

    public static int uiCode(DetectionStatus status) {
        // Any status other than PASS or WARNING, null included, maps to 2.
        return status == DetectionStatus.PASS ? 0 : status == DetectionStatus.WARNING ? 1 : 2;
    }

    public static int diagnosticCount(DetectorResult result) {
        // Results that are not Success count as zero diagnostics.
        if (!(result instanceof DetectorResult.Success)) return 0;
        int count = 0;
        for (DetectionItem item : ((DetectorResult.Success) result).getItems()) {
            if (item.isDiagnosticOnly()) count++;
        }
        return count;
    }

    /**
     * Surfaces v2 coverage gaps without turning them into triggered risk items.
     */
    public static DetectorResult appendCoverage(DetectorResult legacy, com.torsatec.guard.v2.api.DetectorResult v2) {
        // Only a Success result can take the extra coverage item; any other result is returned
        // unchanged.
        if (!(legacy instanceof DetectorResult.Success)) return legacy;
        List<String> sources = new ArrayList<>();
        for (Evidence e : v2.getEvidence()) {
            if (e.getAvailability() != Evidence.Availability.AVAILABLE) {
                sources.add(e.getSource() + "=" + e.getAvailability());
            }
        }
        // Nothing is added when every evidence source is AVAILABLE and the v2 coverage reports
        // complete.
        if (sources.isEmpty() && v2.getCoverage().isComplete()) return legacy;
        List<DetectionItem> out = new ArrayList<>(((DetectorResult.Success) legacy).getItems());
        String detail = "补充探针覆盖不足；" + v2.getCoverage().describe()
                + "；不可用来源=" + sources;
        // The detail is capped at 4096 characters, with a suffix noting the cut, before it becomes
        // a diagnostic item.
        if (detail.length() > 4096) detail = detail.substring(0, 4096) + "…（诊断详情截断）";
        out.add(item("检测覆盖提示", Rules.diagnostic(detail)));
        return new DetectorResult.Success(out);
    }

    /**
     * An open port on its own is reported only as a diagnostic, because the port number alone does
     * not identify the tool.
     */
    public static DetectionItem fridaPort(Context context, int port) {
        return item("Frida默认端口监听[" + port + "]", Rules.diagnostic(
                "端口 " + port + " 可连接，但端口号不唯一标识 Frida；已保留 maps/进程/主动注入证据检测"));
    }

    /**
     * A missing chain or a non-X.509 leaf returns one diagnostic at once. Otherwise the
     * attestation extension, key usage, chain length and root subject are each checked in turn,
     * and each may add its own item.
     */
    public static List<DetectionItem> assessCertificateChain(Certificate[] chain, String securityPatch) {
        List<DetectionItem> out = new ArrayList<>();
        if (chain == null || chain.length == 0) {
            out.add(item("密钥认证检查", Rules.diagnostic("无法获取证书链，密钥认证未完成")));
            return out;
        }
        if (!(chain[0] instanceof X509Certificate)) {
            out.add(item("密钥认证检查", Rules.diagnostic("叶证书不是 X.509，无法验证")));
            return out;
        }
        X509Certificate leaf = (X509Certificate) chain[0];
        // Raw value of the attestation extension. A parse problem surfaces as
        // IllegalArgumentException and becomes a diagnostic, not a patch-tampering finding.
        byte[] extension = leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
        if (extension == null) {
            out.add(item("Key Attestation扩展缺失", Rules.diagnostic("叶证书缺少 Key Attestation OID，硬件认证未完成")));
        } else {
            try {
                Rules.AttestationFields fields = Rules.attestation(extension);
                out.add(item("密钥认证: 系统补丁验证", Rules.osPatch(fields, securityPatch)));
                if (fields.applicationId) out.add(new DetectionItem("attestationApplicationId存在",
                        DetectionStatus.PASS, "按 DER 解析到应用认证信息标签 709；不是 USER_ID", Severity.LOW));
                if (fields.brandId) out.add(new DetectionItem("attestationIdBrand存在",
                        DetectionStatus.PASS, "按 DER 解析到品牌认证标签 710；不是 APPLICATION_ID", Severity.LOW));
            } catch (IllegalArgumentException thrown) {
                out.add(item("密钥认证扩展解析", Rules.diagnostic(thrown.getMessage()
                        + "；没有将解析失败认定为补丁篡改")));
            }
        }
        boolean[] usage = leaf.getKeyUsage();
        // Index 0 of the X.509 key usage bits is digitalSignature. A null array, meaning the leaf
        // has no KeyUsage extension, is not flagged.
        if (usage != null && usage.length > 0 && !usage[0]) {
            out.add(new DetectionItem("KeyUsage异常", DetectionStatus.WARNING,
                    "叶证书缺少digitalSignature KeyUsage位", Severity.MEDIUM));
        }
        // Lengths 2 to 5 add nothing. A chain of 1 warns as too short and a chain of 6 warns as
        // too long.
        if (chain.length < 2) {
            out.add(new DetectionItem("证书链过短", DetectionStatus.WARNING,
                    "证书链仅" + chain.length + "个证书，可能缺少TEE认证链", Severity.MEDIUM));
        } else if (chain.length > 5) {
            out.add(new DetectionItem("证书链过长", DetectionStatus.WARNING,
                    "证书链有" + chain.length + "个证书，异常偏长", Severity.MEDIUM));
        }
        // The root is taken as the last element, and its subject is matched case-insensitively on
        // these substrings.
        if (chain[chain.length - 1] instanceof X509Certificate) {
            String subject = ((X509Certificate) chain[chain.length - 1]).getSubjectX500Principal().getName();
            String lower = subject.toLowerCase(Locale.ROOT);
            if (lower.contains("aosp") || lower.contains("cts")
                    || lower.contains("android open source project")) {
                out.add(new DetectionItem("根证书为AOSP测试密钥", DetectionStatus.WARNING,
                        "根证书Subject=" + subject + "，命中原有AOSP/CTS测试密钥名称规则",
                        Severity.MEDIUM));
            }
        }
        return out;
    }

    /**
     * Generates a new EC P-256 signing key under a random alias with an attestation challenge so
     * that the keystore issues a certificate chain. The chain is assessed against the reported
     * security patch, and the key is then deleted.
     */
    public static DetectorResult keyAttestation() {
        String alias = "ed_att_fpfix_" + UUID.randomUUID();
        boolean generated = false;
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge("torsatec".getBytes("UTF-8"))
                    .build());
            kpg.generateKeyPair();
            // Set only after generation succeeds, so finally deletes a key that exists. The return
            // expression reads the chain before finally runs, and deletion errors are swallowed so
            // they cannot replace the result.
            generated = true;
            return new DetectorResult.Success(assessCertificateChain(ks.getCertificateChain(alias), property("ro.build.version.security_patch")));
        } catch (Throwable thrown) {
            return failure("密钥认证检查", thrown);
        } finally {
            if (generated && ks != null) try { ks.deleteEntry(alias); } catch (Exception ignored) {}
        }
    }

    public static String clearLabel(DetectorResult result) {
        return "安全";
    }

    public static List<DetectionItem> displayItems(DetectorResult.Success success) {
        ArrayList<DetectionItem> out = new ArrayList<>();
        // Diagnostic-only items are dropped, so only counted findings are shown.
        for (DetectionItem item : success.getItems()) if (!item.isDiagnosticOnly()) out.add(item);
        return out;
    }

    public static DetectionStatus noRiskStatus(DetectorResult result) {
        return DetectionStatus.PASS;
    }

    public static String withDiagnostics(String description, DetectorResult result) {
        return description;
    }

}
