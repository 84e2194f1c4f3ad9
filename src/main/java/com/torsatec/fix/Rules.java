package com.torsatec.fix;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure detection/verification rules. */
public final class Rules {
    public static final int PASS = 0;
    public static final int WARNING = 1;
    public static final int FAIL = 2;

    private static final Pattern PROC_GROUPS = Pattern.compile("(?m)^Groups:[ \\t]*([^\\r\\n]*)$");
    private static final Pattern ID_GROUPS = Pattern.compile("(?:^|\\s)groups=([0-9][^\\r\\n]*)");

    private Rules() {}

    public static String clean(String value) { return value == null ? "" : value.trim(); }
    private static String lower(String value) { return clean(value).toLowerCase(java.util.Locale.ROOT); }

    // Command name must be comm exactly; framework names such as
    // com.example.apd must not be treated as native APatch risk.
    public static boolean matchesProcessKeyword(String comm, String keyword) {
        String command = lower(comm);
        String needle = lower(keyword);
        if (needle.isEmpty()) return false;
        if (!"apd".equals(needle)) return command.contains(needle);
        int end = command.length();
        for (int i = 0; i < command.length(); i++)
            if (command.charAt(i) == '\0' || Character.isWhitespace(command.charAt(i))) { end = i; break; }
        command = command.substring(0, end);
        int slash = command.lastIndexOf('/');
        return command.substring(slash + 1).equals("apd");
    }

    // True unless a keyword only appears as a substring without matching a process name.
    public static boolean sanitizeNativeProcessRisk(boolean active, String[] values, String[] keywords) {
        if (!active) return false;
        boolean changed = false;
        boolean unsanitized = false;
        for (String value : values)
            for (String keyword : keywords) {
                if (!clean(keyword).isEmpty()) changed |= lower(value).contains(lower(keyword));
                unsanitized |= matchesProcessKeyword(value, keyword);
            }
        return !changed || unsanitized;
    }

    // Unknown native output is not treated as proof of Hook.
    public static Decision binder(String out) {
        final String text = lower(out);
        if (text.contains(";hooked_descriptor") || text.equals("hooked_descriptor"))
            return new Decision(FAIL, false, "明确命中 Binder descriptor Hook 标记；原始结果=" + out);
        if (text.contains("exception") || text.contains("not_found")
                || text.contains("activity_null") || text.isEmpty())
            return diagnostic("Binder 接口探测未完成，不能据此判断 Hook；原始结果=" + clean(out));
        if (text.startsWith("descriptor=")) {
            String descriptor = text.substring("descriptor=".length()).split("[;\\r\\n\\u0000]", 2)[0].trim();
            if (descriptor.isEmpty()) return diagnostic("Binder descriptor 为空，无法判断");
            int status = descriptor.equals("android.app.iactivitymanager") ? PASS : FAIL;
            return new Decision(status, false, "Native 原始结果=" + out);
        }
        return diagnostic("未识别的 Binder 探测结果，未认定为 Hook；原始结果=" + out);
    }

    // Incomplete label evidence yields a diagnostic rather than a finding.
    public static Decision selinux(String out) {
        String text = lower(out);
        if (text.contains("magisk_label_detected")) return new Decision(FAIL, false, out);
        if (text.isEmpty() || text.contains("no_xattr") || text.contains("error")
                || text.contains("denied") || text.contains("empty="))
            return diagnostic("SELinux 标签取证不完整（路径/权限/接口或空标签），不能仅据此认定策略篡改；原始结果="
                    + clean(out));
        return new Decision(PASS, false, out);
    }

    public static Decision diagnostic(String detail) { return new Decision(WARNING, true, detail); }

    public static Decision groups(String status, String id) {
        LinkedHashSet<Integer> gids = new LinkedHashSet<>();
        boolean trustworthy = false;
        Matcher procMatcher = PROC_GROUPS.matcher(clean(status));
        if (procMatcher.find()) {
            String values = procMatcher.group(1).trim();
            trustworthy = values.isEmpty() || values.matches("[0-9]+(?:[ \\t]+[0-9]+)*");
            if (trustworthy && !values.isEmpty()) {
                try {
                    for (String value : values.split("\\s+")) gids.add(Integer.parseInt(value));
                } catch (NumberFormatException ignored) {
                    trustworthy = false;
                    gids.clear();
                }
            }
        }
        if (!trustworthy) {
            Matcher matcher = ID_GROUPS.matcher(clean(id));
            if (matcher.find()) {
                trustworthy = true;
                for (String item : matcher.group(1).split(",")) {
                    Matcher groupMatcher = Pattern
                            .compile("^([0-9]+)(?:\\([^)]*\\))?(?:\\s+context=.*)?$")
                            .matcher(item.trim());
                    if (!groupMatcher.matches()) { trustworthy = false; break; }
                    try { gids.add(Integer.parseInt(groupMatcher.group(1))); }
                    catch (NumberFormatException ignored) { trustworthy = false; break; }
                }
                if (gids.isEmpty()) trustworthy = false;
            }
        }
        // Without a reliable GID list the check is reported as incomplete.
        if (!trustworthy)
            return diagnostic("无法可靠读取当前进程的附加 GID，检测未完成；未认定为 Root 限制");
        List<String> missing = new ArrayList<>();
        if (!gids.contains(3003)) missing.add("INET_GID (网络访问)(3003)");
        if (!gids.contains(9997)) missing.add("EVERYBODY_GID (全局共享)(9997)");
        if (!missing.isEmpty())
            return new Decision(FAIL, false, "当前进程缺少原规则预期的 GID: " + missing
                    + "；已成功读取 GID=" + gids + "。此项仍需结合对应系统版本验证。");
        return new Decision(PASS, false, "Zygote权限正常，当前进程拥有原规则预期 GID；" + gids);
    }

    // DER-only parser: rejects BER indefinite lengths and limits the
    // number of elements per structure.
    private static final class Tlv { int tagClass, tag, start, end, next; boolean constructed; }

    private static Tlv tlv(byte[] b, int offset, int limit) {
        if (offset < 0 || limit > b.length || offset >= limit)
            throw new IllegalArgumentException("DER truncated tag");
        Tlv out = new Tlv();
        int pos = offset;
        int first = b[pos++] & 0xFF;
        out.tagClass = first >>> 6;
        out.constructed = (first & 0x20) != 0;
        out.tag = first & 0x1F;
        if (out.tag == 0x1F) {
            out.tag = 0;
            boolean complete = false;
            for (int tagOctets = 0; pos < limit && tagOctets++ < 4; ) {
                int value = b[pos++] & 0xFF;
                if (tagOctets == 1 && (value & 0x7F) == 0)
                    throw new IllegalArgumentException("DER noncanonical tag");
                out.tag = (out.tag << 7) | (value & 0x7F);
                if ((value & 0x80) == 0) { complete = true; break; }
            }
            if (!complete)
                throw new IllegalArgumentException("DER invalid high tag");
            if (out.tag < 0x1F)
                throw new IllegalArgumentException("DER noncanonical tag");
        }
        if (pos >= limit) throw new IllegalArgumentException("DER missing length");
        int lengthByte = b[pos++] & 0xFF;
        int length;
        if ((lengthByte & 0x80) == 0) length = lengthByte;
        else {
            int octets = lengthByte & 0x7F;
            if (octets == 0 || octets > 3 || pos + octets > limit)
                throw new IllegalArgumentException("DER invalid length");
            if ((b[pos] & 0xFF) == 0)
                throw new IllegalArgumentException("DER noncanonical length");
            length = 0;
            for (int i = 0; i < octets; i++) length = (length << 8) | (b[pos++] & 0xFF);
            if (length < 0x80) throw new IllegalArgumentException("DER noncanonical length");
        }
        if (length > limit - pos) throw new IllegalArgumentException("DER truncated value");
        out.start = pos; out.end = pos + length; out.next = pos + length; return out;
    }

    private static List<Tlv> children(byte[] b, Tlv parent) {
        ArrayList<Tlv> result = new ArrayList<>();
        for (int pos = parent.start; pos < parent.end; pos = result.get(result.size() - 1).next) {
            if (result.size() >= 256) throw new IllegalArgumentException("DER excessive fields");
            result.add(tlv(b, pos, parent.end));
        }
        return result;
    }

    private static int integer(byte[] b, Tlv t, int tag) {
        if (t.tagClass != 0 || t.tag != tag || t.constructed || t.end <= t.start
                || t.end - t.start > 4 || (b[t.start] & 0x80) != 0)
            throw new IllegalArgumentException("DER invalid integer");
        return integerBytes(b, t.start, t.end);
    }

    private static int integerBytes(byte[] b, int start, int end) {
        if (start < 0 || end > b.length || end <= start || end - start > 4
                || (b[start] & 0x80) != 0)
            throw new IllegalArgumentException("DER invalid integer");
        if (end - start > 1 && b[start] == 0 && (b[start + 1] & 0x80) == 0)
            throw new IllegalArgumentException("DER noncanonical integer");
        int value = 0;
        for (int i = start; i < end; i++) value = (value << 8) | (b[i] & 0xFF);
        return value;
    }

    private static void sequence(Tlv t) {
        if (t.tagClass != 0 || t.tag != 0x10 || !t.constructed)
            throw new IllegalArgumentException("DER expected sequence");
    }

    public static final class AttestationFields {
        public int attestationSecurityLevel;
        public Integer osPatchLevel;
        public boolean applicationId, brandId;
    }

    // Parses the KeyDescription extension; malformed input throws IllegalArgumentException.
    public static AttestationFields attestation(byte[] der) {
        if (der == null || der.length == 0 || der.length > 65536)
            throw new IllegalArgumentException("attestation extension missing/oversized");
        Tlv extension = tlv(der, 0, der.length);
        if (extension.tagClass != 0 || extension.tag != 0x04 || extension.constructed
                || extension.next != der.length)
            throw new IllegalArgumentException("DER expected extension OCTET STRING");
        Tlv root = tlv(der, extension.start, extension.end);
        sequence(root); if (root.next != extension.end)
            throw new IllegalArgumentException("DER trailing extension bytes");
        List<Tlv> fields = children(der, root);
        if (fields.size() != 8)
            throw new IllegalArgumentException("KeyDescription field count");
        integer(der, fields.get(0), 2); // attestationVersion
        integer(der, fields.get(2), 2); // keymasterVersion
        AttestationFields output = new AttestationFields();
        output.attestationSecurityLevel = integer(der, fields.get(1), 10);
        integer(der, fields.get(3), 10); // keymasterSecurityLevel
        for (int i = 4; i <= 5; i++)
            if (fields.get(i).tagClass != 0 || fields.get(i).tag != 0x04
                    || fields.get(i).constructed)
                throw new IllegalArgumentException("KeyDescription expected octet string");
        for (int i = 6; i <= 7; i++) {
            sequence(fields.get(i));
            for (Tlv tagged : children(der, fields.get(i))) {
                if (tagged.tagClass != 2 || !tagged.constructed)
                    throw new IllegalArgumentException(
                            "AuthorizationList requires context-specific EXPLICIT tags");
                if (tagged.tag == 706) {
                    Tlv inner = tlv(der, tagged.start, tagged.end);
                    if (inner.next != tagged.end)
                        throw new IllegalArgumentException("osPatchLevel trailing bytes");
                    int value = integer(der, inner, 2);
                    // Both authorization lists may carry the same osPatchLevel;
                    // distinct values are rejected.
                    if (output.osPatchLevel != null && output.osPatchLevel != value)
                        throw new IllegalArgumentException("conflicting osPatchLevel fields");
                    output.osPatchLevel = value;
                } else if (tagged.tag == 709 || tagged.tag == 710) {
                    Tlv inner = tlv(der, tagged.start, tagged.end);
                    if (inner.tagClass != 0 || inner.tag != 0x04
                            || inner.constructed || inner.next != tagged.end)
                        throw new IllegalArgumentException(
                                "attestation identity requires EXPLICIT OCTET STRING");
                    if (tagged.tag == 709) output.applicationId = true;
                    else output.brandId = true;
                }
            }
        }
        return output;
    }

    public static Decision osPatch(AttestationFields fields, String propDate) {
        String value = clean(propDate);
        if (fields.osPatchLevel == null)
            return diagnostic("Key Attestation 未提供 osPatchLevel(706)，无法验证系统安全补丁");
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            return diagnostic("系统安全补丁属性缺失或格式不支持，未判定补丁冲突");
        try { LocalDate.parse(value); } catch (DateTimeException invalid) {
            return diagnostic("系统安全补丁日期无效，未判定补丁冲突");
        }
        int year = Integer.parseInt(value.substring(0, 4));
        int month = Integer.parseInt(value.substring(5, 7));
        int day = Integer.parseInt(value.substring(8, 10));
        int level = fields.osPatchLevel;
        if (year >= 2000 && month >= 1 && month <= 12 && day >= 1 && day <= 31
                && level >= 200001 && level % 100 >= 1 && level % 100 <= 12) {
            int status = level == year * 100 + month ? PASS : FAIL;
            return new Decision(status, false, "osPatchLevel(706)=" + level + "，系统安全补丁="
                    + value + "；按 OS 补丁年月比较，不混用 vendor/boot 补丁字段");
        }
        return diagnostic("安全补丁字段格式无效，未判定补丁冲突");
    }

    public static final class Decision {
        public final int status; public final boolean diagnostic; public final String detail;
        public Decision(int status, boolean diagnostic, String detail) {
            this.status = status; this.diagnostic = diagnostic; this.detail = detail;
        }
    }
}
