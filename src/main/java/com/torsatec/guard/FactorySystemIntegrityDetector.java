/*
 * Decides whether the system image looks like an untampered factory build by running five checks
 * in a fixed order: native property files, Build tags and type, core system package signatures,
 * verified boot and SELinux state, and a hardware Key Attestation key. Each check appends short
 * text entries to three shared lists: positive signals, failures and neutral evidence. detect then
 * folds the lists into one item: any failure gives a HIGH FAIL, five or more positives give a LOW
 * PASS, and anything else gives an empty result.
 */
package com.torsatec.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorCategory;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.IDetector;
import com.torsatec.core.models.ScanContext;
import com.torsatec.core.models.Severity;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/** Detector att_factory_system: checks whether the system image looks like an untampered factory build. */
public final class FactorySystemIntegrityDetector implements IDetector {

    /**
     * Property files handed to the native reader together with KEYS; only copies of both arrays
     * are passed, so the native side cannot change these static arrays.
     */
    private static final String[] FILES = {
        "/system/build.prop",
        "/system/etc/prop.default",
        "/vendor/build.prop",
        "/product/build.prop",
        "/system_ext/build.prop",
        "/odm/build.prop"
    };

    /**
     * Property names looked up in FILES; the boot-state subset is also read separately through
     * getprop in inspectAvbAndSelinux.
     */
    private static final String[] KEYS = {
        "ro.build.fingerprint",
        "ro.system.build.fingerprint",
        "ro.vendor.build.fingerprint",
        "ro.product.build.fingerprint",
        "ro.build.tags",
        "ro.build.type",
        "ro.boot.verifiedbootstate",
        "ro.boot.vbmeta.device_state",
        "ro.boot.flash.locked",
        "ro.boot.veritymode",
        "ro.build.version.security_patch"
    };

    // Fingerprint of the public AOSP platform test certificate; public, not a secret.
    private static final String AOSP_PLATFORM_CERT_SHA256 =
        "c8a2e9bccf597c2fb6dc66bee293fc13f2fc47ec77bc6b2b0d52c11f51192ab8";

    @Override
    public String getId() { return "att_factory_system"; }
    @Override
    public String getName() { return "原厂系统完整性检测"; }
    @Override
    public DetectorCategory getCategory() { return DetectorCategory.ATTESTATION; }
    @Override
    public int getPriority() { return 75; }
    @Override
    public long getTimeout() { return 8000L; }

    /**
     * The scan context is ignored and the call goes straight to the two-argument form; neither
     * form suspends, so the returned object is the finished result.
     */
    @Override
    public Object detect(Context context, ScanContext scanContext, Continuation<? super DetectorResult> continuation) {
        return detect(context, continuation);
    }

    @Override
    public Object detect(Context context, Continuation<? super DetectorResult> continuation) {
        try {
            List<String> evidence = new ArrayList<>();
            List<String> positive = new ArrayList<>();
            List<String> failures = new ArrayList<>();
            // The order only affects the order of entries in the detail text, because every check
            // writes to the same three lists and none reads what another wrote.
            inspectNativeProperties(positive, failures, evidence);
            inspectBuild(positive, failures, evidence);
            inspectSystemPackages(context, positive, failures, evidence);
            inspectAvbAndSelinux(positive, failures, evidence);
            inspectKeyAttestation(positive, failures, evidence);
            List<DetectionItem> items = new ArrayList<DetectionItem>();
            String detail = "正向=" + positive + "；风险=" + failures;
            // Failures win over positives: one failure gives FAIL even if all other checks passed.
            if (!failures.isEmpty()) {
                items.add(new DetectionItem("原厂系统完整性风险", DetectionStatus.FAIL, detail, Severity.HIGH));
            } else if (positive.size() >= 5) {
                items.add(new DetectionItem("原厂系统完整性", DetectionStatus.PASS, detail, Severity.LOW));
            } else {
                // Fewer than five positives with no failures is treated as inconclusive rather
                // than as a pass.
                return GuardResults.empty();
            }
            return new DetectorResult.Success(items);
        } catch (Throwable error) {
            // The error is first handed to rethrowCancellation; if that returns, the scan yields
            // an empty result instead of an error.
            GuardResults.rethrowCancellation(error);
            return GuardResults.empty();
        }
    }

    private static void inspectNativeProperties(List<String> positive, List<String> failures,
            List<String> evidence) {
        // If the native guard is not ready, only the guard's error text is recorded and no
        // positive or failure comes from this check.
        if (!NativeRuntime.isGuardReady()) {
            evidence.add("native-property:" + NativeRuntime.getGuardError());
            return;
        }
        try {
            JsonEnvelope envelope = JsonEnvelope.parse(NativeGuard.nativeReadPropertyFiles(FILES.clone(), KEYS.clone()));
            // A risk flag from the native side outranks any found records, so the same envelope
            // never adds both a failure and a positive.
            if (envelope.hasRisk()) {
                failures.add("native-property显式风险:" + envelope.recordsText(GuardResults.MAX_DETAIL));
            } else if (hasNativePropertyEvidence(envelope)) {
                positive.add("native属性可用记录无显式冲突");
            }
        } catch (Throwable error) {
            GuardResults.rethrowCancellation(error);
            evidence.add("native-property:" + error.getClass().getSimpleName());
        }
    }

    /**
     * Returns true as soon as one record has state "found" or kind "property_service", compared
     * case-insensitively; rows that are not JSON objects are skipped, and an empty record array
     * gives false.
     */
    private static boolean hasNativePropertyEvidence(JsonEnvelope envelope) {
        for (int i = 0; i < envelope.records.length(); i++) {
            JSONObject row = envelope.records.optJSONObject(i);
            if (row == null) { continue; }
            if ("found".equalsIgnoreCase(row.optString("state"))) { return true; }
            if ("property_service".equalsIgnoreCase(row.optString("kind"))) { return true; }
        }
        return false;
    }

    /**
     * Both values are lower-cased with Locale.ROOT, so "USER" or "Release-Keys" match the same way
     * as their lower-case forms.
     */
    private static void inspectBuild(List<String> positive, List<String> failures, List<String> evidence) {
        String tags = Build.TAGS == null ? "" : Build.TAGS.toLowerCase(Locale.ROOT);
        String type = Build.TYPE == null ? "" : Build.TYPE.toLowerCase(Locale.ROOT);
        // test-keys is checked before release-keys, so tags holding both, such as
        // "release-keys,test-keys", count as a failure.
        if (tags.length() == 0) { evidence.add("Build.TAGS为空"); }
        else if (tags.contains("test-keys")) { failures.add("Build.TAGS=test-keys"); }
        else if (tags.contains("release-keys")) { positive.add("Build.TAGS=release-keys"); }
        else { evidence.add("Build.TAGS=" + tags); }

        // Only the exact type "user" is positive; "userdebug", "eng" or any other non-empty type
        // is a failure.
        if ("user".equals(type)) { positive.add("Build.TYPE=user"); }
        else if (type.length() == 0) { evidence.add("Build.TYPE为空"); }
        else { failures.add("Build.TYPE=" + type); }
    }

    private static void inspectSystemPackages(Context context, List<String> positive, List<String> failures,
            List<String> evidence) {
        try {
            PackageManager manager = context.getPackageManager();
            String[] packages = {"android", "com.android.systemui", "com.android.settings"};
            String first = null;
            boolean mismatch = false;
            boolean knownAosp = false;
            StringBuilder summary = new StringBuilder();
            for (String packageName : packages) {
                // A missing package throws from getPackageInfo, and the outer catch then ends the
                // whole loop, so the remaining packages are not checked and no consistency verdict
                // is added.
                PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                // A package without FLAG_SYSTEM is recorded as a failure and skipped, so it takes
                // no part in the signature comparison.
                if (info.applicationInfo == null || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    failures.add(packageName + "不是system应用");
                    continue;
                }
                Signature[] signatures = info.signatures;
                if (signatures == null || signatures.length == 0) {
                    evidence.add(packageName + "无签名证据");
                    continue;
                }
                // Only the first signature of each package is hashed, and the SHA-256 result is
                // turned into 64 lowercase hex characters.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                String value = hex(digest.digest(signatures[0].toByteArray()));
                // The first hashed package sets the reference value. Example: android=A,
                // systemui=A, settings=B sets mismatch; if every package is skipped, first stays
                // null and neither verdict below is added.
                if (first == null) { first = value; }
                else if (!first.equals(value)) { mismatch = true; }
                knownAosp = knownAosp || AOSP_PLATFORM_CERT_SHA256.equals(value);
                if (summary.length() > 0) { summary.append(';'); }
                summary.append(packageName).append('=').append(value);
            }
            if (mismatch) { failures.add("android/SystemUI/Settings签名不一致:" + summary); }
            else if (first != null) { positive.add("三个核心系统包签名一致:" + summary); }
            // This check is separate from the consistency result, so three matching signatures
            // equal to the AOSP test fingerprint give both a positive and a failure.
            if (knownAosp) {
                failures.add("命中已校验的公开AOSP platform测试证书指纹=" + AOSP_PLATFORM_CERT_SHA256);
            }
        } catch (Throwable error) {
            GuardResults.rethrowCancellation(error);
            evidence.add("系统包签名:" + error.getClass().getSimpleName() + ":" + error.getMessage());
        }
    }

    private static void inspectAvbAndSelinux(List<String> positive, List<String> failures, List<String> evidence) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // getprop turns any unreadable property into "", so every key has a non-null value in the
        // map.
        for (String key : new String[]{"ro.boot.verifiedbootstate", "ro.boot.vbmeta.device_state",
                "ro.boot.flash.locked", "ro.boot.veritymode"}) {
            properties.put(key, getprop(key));
        }
        // Each expected value is compared case-insensitively; an empty value is recorded as
        // unreadable evidence, and any other value is a failure.
        assess(properties, "ro.boot.verifiedbootstate", "green", positive, failures, evidence);
        assess(properties, "ro.boot.vbmeta.device_state", "locked", positive, failures, evidence);
        assess(properties, "ro.boot.flash.locked", "1", positive, failures, evidence);
        String verity = properties.get("ro.boot.veritymode");
        // Both "enforcing" and "eio" count as active verity; for example, "logging" is a failure.
        if ("enforcing".equalsIgnoreCase(verity) || "eio".equalsIgnoreCase(verity)) {
            positive.add("veritymode=" + verity);
        } else if (unknownValue(verity)) {
            evidence.add("veritymode不可读");
        } else {
            failures.add("veritymode=" + verity);
        }

        // SELinux state comes from running getenforce with a one-second limit. Example: output
        // "Permissive" passes the usable check but not the enforcing match, so it becomes a
        // failure.
        CommandProbe.Result selinux = CommandProbe.run(1000L, "/system/bin/getenforce");
        if (selinux.usable() && "enforcing".equalsIgnoreCase(selinux.output.trim())) {
            positive.add("SELinux=Enforcing");
        } else if (!selinux.usable() || selinux.output.trim().isEmpty()) {
            // Reports the error when there is one, otherwise the exit code.
            evidence.add("SELinux不可读:" + (selinux.error == null ? selinux.exitCode : selinux.error));
        } else {
            failures.add("SELinux=" + selinux.output.trim());
        }
    }

    /**
     * Creates a fresh EC P-256 signing key in AndroidKeyStore with a fixed attestation challenge,
     * then reads the certificate chain the keystore returns for it.
     */
    private static void inspectKeyAttestation(List<String> positive, List<String> failures,
            List<String> evidence) {
        String alias = "torsatec_factory_attestation";
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Any key left under the alias from an earlier run is removed before generating, so
            // the chain read afterwards belongs to the new key.
            try { keyStore.deleteEntry(alias); } catch (Throwable ignored) { }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge("torsatec_factory".getBytes("UTF-8"))
                    .build();
            generator.initialize(spec);
            generator.generateKeyPair();
            // A chain of any length of at least one counts as a positive; the last element is
            // taken as the root.
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                evidence.add("Key Attestation证书链为空");
                return;
            }
            positive.add("Key Attestation证书链可用,长度=" + chain.length);
            Certificate root = chain[chain.length - 1];
            if (root instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) root;
                String subject = cert.getSubjectX500Principal().getName();
                String sha = hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
                // The root is flagged if its encoded SHA-256 equals the AOSP fingerprint constant
                // or its subject contains "aosp" in any case.
                if (sha.equals(AOSP_PLATFORM_CERT_SHA256) || subject.toLowerCase(Locale.ROOT).contains("aosp")) {
                    failures.add("Key Attestation根证书疑似AOSP测试证书:" + subject + "," + sha);
                }
            }
        } catch (Throwable error) {
            GuardResults.rethrowCancellation(error);
            evidence.add("Key Attestation不可用:" + error.getClass().getSimpleName() + ":" + error.getMessage());
        } finally {
            if (keyStore != null) {
                try { keyStore.deleteEntry(alias); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Runs only the Key Attestation check (generates an AndroidKeyStore EC P-256 key and
     * checks the returned certificate chain root) and reports it under the given name.
     */
    static DetectorResult probeKeyAttestationOnly(String resultName) {
        List<String> positive = new ArrayList<String>();
        List<String> failures = new ArrayList<String>();
        List<String> evidence = new ArrayList<String>();
        inspectKeyAttestation(positive, failures, evidence);
        List<DetectionItem> items = new ArrayList<DetectionItem>();
        // Uses the same three lists as the full scan, but a failure here is CRITICAL instead of
        // HIGH, and a single positive (a non-empty chain) is enough for PASS.
        if (!failures.isEmpty()) {
            items.add(new DetectionItem(resultName, DetectionStatus.FAIL,
                    "密钥认证风险=" + failures + "；正向=" + positive, Severity.CRITICAL));
        } else if (!positive.isEmpty()) {
            items.add(new DetectionItem(resultName, DetectionStatus.PASS,
                    "密钥认证已实际完成：" + positive, Severity.LOW));
        } else {
            return GuardResults.empty();
        }
        return new DetectorResult.Success(items);
    }

    /**
     * equalsIgnoreCase returns false for a null value, so a missing key falls through to
     * unknownValue and is recorded as unreadable.
     */
    private static void assess(Map<String, String> properties, String key, String expected,
            List<String> positive, List<String> failures, List<String> evidence) {
        String value = properties.get(key);
        if (expected.equalsIgnoreCase(value)) { positive.add(key + '=' + value); }
        else if (unknownValue(value)) { evidence.add(key + "不可读"); }
        else { failures.add(key + '=' + value); }
    }

    private static String getprop(String key) {
        CommandProbe.Result result = CommandProbe.run(900L, "/system/bin/getprop", key);
        // Runs getprop with a 900 ms limit and returns the trimmed output, or "" when the command
        // fails or prints nothing.
        return result.usable() && !result.output.trim().isEmpty() ? result.output.trim() : "";
    }

    private static boolean unknownValue(String value) { return value == null || value.length() == 0; }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Example: 0xAB gives 171, 171
     * >>> 4 = 10 → 'a', and 171 & 0x0f = 11 → 'b'.
     */
    private static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so both nibble indexes
            // stay within 0 to 15.
            int value = bytes[i] & 0xff;
            chars[i * 2] = alphabet[value >>> 4];
            chars[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(chars);
    }
}
