/*
 * Reads a fixed set of build and boot properties from several sources and compares them. The
 * sources are a native property-file reader (used only when NativeRuntime reports the guard
 * ready), the Build constants, a reflective SystemProperties.get and the getprop binary. Every
 * reading passes through put into a per-key map from source label to value. detect reports a
 * critical failure when any key's sources disagree or when the native envelope reports a risk.
 * Otherwise it passes, or it returns GuardResults.empty() when no source yielded anything.
 */
package com.torsatec.guard;

import android.os.Build;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.Severity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PropertyIntegrityDetector {
    private static final String[] FILES = {
            "/system/build.prop", "/system/etc/prop.default", "/vendor/build.prop", "/product/build.prop",
            "/system_ext/build.prop", "/odm/build.prop"
    };
    private static final String[] KEYS = {
            "ro.build.fingerprint", "ro.system.build.fingerprint", "ro.vendor.build.fingerprint",
            "ro.product.build.fingerprint", "ro.build.tags", "ro.build.type", "ro.build.version.security_patch",
            "ro.boot.verifiedbootstate", "ro.boot.vbmeta.device_state", "ro.boot.flash.locked",
            "ro.boot.veritymode"
    };

    static DetectorResult detect() throws Exception {
        List<DetectionItem> items = new ArrayList<DetectionItem>();
        // Maps key to (source label to value). Both levels are LinkedHashMaps, so the evidence
        // text lists native sources before BuildAPI, SystemProperties and getprop.
        Map<String, Map<String, String>> values = new LinkedHashMap<String, Map<String, String>>();
        boolean nativeRisk = false;
        if (NativeRuntime.isGuardReady()) {
            try {
                // Cloning means the native call never receives the static arrays themselves.
                JsonEnvelope rawEnvelope = JsonEnvelope.parse(NativeGuard.nativeReadPropertyFiles(FILES.clone(), KEYS.clone()));
                nativeRisk = rawEnvelope.hasRisk();
                extractNative(rawEnvelope, values);
            } catch (Throwable t) {
                // A native failure, including an unparseable envelope, goes to
                // rethrowCancellation. If that returns, detection continues with the Java sources,
                // and nativeRisk keeps whatever was set before the failure.
                GuardResults.rethrowCancellation(t);
            }
        }
        for (String key : KEYS) {
            // buildValue returns "" for keys without a Build constant, and put drops empty values,
            // so only four keys get a BuildAPI entry.
            put(values, key, "BuildAPI", buildValue(key));
            String systemValue = systemProperty(key);
            if (systemValue.length() != 0) {
                put(values, key, "SystemProperties", systemValue);
            }
            // The getprop output counts only when the probe reports it usable and text remains
            // after trimming.
            CommandProbe.Result result = CommandProbe.run(900L, "/system/bin/getprop", key);
            if (result.usable() && !result.output.trim().isEmpty()) {
                put(values, key, "getprop", result.output.trim());
            }
        }

        // A key conflicts when two of its non-empty source values differ.
        List<String> conflicts = new ArrayList<String>();
        // Example: ro.build.tags holding {BuildAPI=release-keys, getprop=test-keys} sets first to
        // release-keys, mismatches on test-keys and records the whole map. The break adds each key
        // at most once, and a key seen by only one source can never conflict.
        for (Map.Entry<String, Map<String, String>> e : values.entrySet()) {
            String first = null;
            for (String v : e.getValue().values()) {
                if (v.length() == 0) {
                    continue;
                }
                if (first == null) {
                    first = v;
                } else if (!first.equals(v)) {
                    conflicts.add(e.getKey() + "=" + e.getValue());
                    break;
                }
            }
        }

        // The native risk flag fails the check on its own, even when values is empty or every
        // source agrees.
        if (nativeRisk || !conflicts.isEmpty()) {
            items.add(new DetectionItem("系统属性多源冲突", DetectionStatus.FAIL,
                    "native显式风险=" + nativeRisk + "; 冲突=" + conflicts + "; 全部证据=" + values,
                    Severity.CRITICAL));
        } else if (values.isEmpty()) {
            return GuardResults.empty();
        } else {
            items.add(new DetectionItem("系统属性多源一致性", DetectionStatus.PASS,
                    "可用来源间未发现冲突：" + values, Severity.LOW));
        }
        return new DetectorResult.Success(items);
    }

    /**
     * Copies three record shapes into values: a direct key/value pair, a "selected" object whose
     * values are scalars or arrays, and a "property_service" object. Array entries that are not
     * JSON objects are skipped.
     */
    private static void extractNative(
            JsonEnvelope rawEnvelope,
            Map<String, Map<String, String>> values) {
        for (int i = 0; i < rawEnvelope.records.length(); i++) {
            JSONObject record = rawEnvelope.records.optJSONObject(i);
            if (record == null) {
                continue;
            }
            // Alternative field names are accepted, so {"name":"ro.build.type","raw_value":"user"}
            // yields key ro.build.type and value user. A pair missing either part is skipped.
            String directKey = first(record, "key", "name", "property");
            String directValue = first(record, "value", "raw_value");
            String source = first(record, "source", "path", "file");
            if (directKey.length() > 0 && directValue.length() > 0) {
                put(values, directKey, "native:" + (source.length() == 0 ? "raw-file" : source), directValue);
            }
            JSONObject selected = record.optJSONObject("selected");
            if (selected != null) {
                for (Iterator<String> it = selected.keys(); it.hasNext(); ) {
                    String selectedKey = it.next();
                    Object rawValue = selected.opt(selectedKey);
                    // Every array element goes under the same source label, so for that key a
                    // later non-empty element replaces an earlier one.
                    if (rawValue instanceof JSONArray) {
                        JSONArray valueList = (JSONArray) rawValue;
                        for (int j = 0; j < valueList.length(); j++) {
                            Object value = valueList.opt(j);
                            String text = value instanceof JSONObject
                                    ? first((JSONObject) value, "value", "raw_value")
                                    : value == null ? "" : String.valueOf(value);
                            put(values, selectedKey, "native:" + (source.length() == 0 ? "raw-file" : source), text);
                        }
                    } else {
                        if (rawValue == null) {
                            continue;
                        }
                        put(values, selectedKey, "native:" + (source.length() == 0 ? "raw-file" : source),
                                String.valueOf(rawValue));
                    }
                }
            }
            // These values share one label whatever the record's source, so the last record
            // carrying a key wins.
            JSONObject propertyService = record.optJSONObject("property_service");
            if (propertyService != null) {
                for (Iterator<String> it = propertyService.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = propertyService.opt(key);
                    if (value instanceof JSONObject) {
                        put(values, key, "native:property_service",
                                first((JSONObject) value, "value", "raw_value"));
                    } else if (value != null) {
                        put(values, key, "native:property_service", String.valueOf(value));
                    }
                }
            }
        }
    }

    /**
     * Returns the first field among names that has text, or "" when none does. optString gives ""
     * for an absent field, so a missing name falls through to the next.
     */
    private static String first(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    /**
     * All sources store values here. Null or empty values are ignored, so every stored value is
     * non-empty, and a repeated source label for a key overwrites the earlier value.
     */
    private static void put(Map<String, Map<String, String>> values, String key, String source, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        Map<String, String> item = values.get(key);
        if (item == null) {
            item = new LinkedHashMap<String, String>();
            values.put(key, item);
        }
        item.put(source, value);
    }

    private static String buildValue(String key) {
        if ("ro.build.fingerprint".equals(key)) {
            return trimmed(Build.FINGERPRINT);
        }
        if ("ro.build.tags".equals(key)) {
            return trimmed(Build.TAGS);
        }
        if ("ro.build.type".equals(key)) {
            return trimmed(Build.TYPE);
        }
        if ("ro.build.version.security_patch".equals(key)) {
            return trimmed(Build.VERSION.SECURITY_PATCH);
        }
        return "";
    }

    /**
     * SystemProperties is reached through reflection. Any failure to find or invoke it yields ""
     * after the cancellation check, just as an unset property does.
     */
    private static String systemProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getDeclaredMethod("get", String.class);
            method.setAccessible(true);
            Object value = method.invoke(null, key);
            return value == null ? "" : value.toString().trim();
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
            return "";
        }
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private PropertyIntegrityDetector() {
    }
}
