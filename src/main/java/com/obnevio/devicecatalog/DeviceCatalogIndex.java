/*
 * Builds a read-only index of device catalog rows from a gzip-compressed, UTF-8, tab-separated
 * stream, grouping the rows under a key made of the normalized brand and device. Both load methods
 * go through loadInternal, which hashes the compressed bytes as the decompressor consumes them,
 * reads lines with readStrictLine, checks the header and every row, and then optionally compares
 * the SHA-256 digest. Lookups rebuild the key with the same normalize step, so brand and device
 * match across case, outer whitespace and NFKC forms. containsExact then compares all four raw
 * fields exactly. Any rule violation aborts the whole load with an IOException.
 */
package com.obnevio.devicecatalog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class DeviceCatalogIndex {

    public static final String DEFAULT_ASSET_NAME = "device_catalog_v1.tsv.gz";
    public static final String FIXED_HEADER =
            "retail_brand\tmarketing_name\tdevice\tmodel";

    private static final int FIELD_COUNT = 4;
    /**
     * Caps data rows only, not the header, and is checked before the row is parsed.
     */
    private static final int MAX_RECORDS = 1_000_000;
    /**
     * The cap is 1,048,576 UTF-8 bytes per field, not characters, so a two-byte character such as
     * é counts twice.
     */
    private static final int MAX_FIELD_BYTES = 1 << 20;
    // Four maximal fields plus the tab separators between them.
    private static final int MAX_LINE_CHARACTERS = MAX_FIELD_BYTES * FIELD_COUNT + (FIELD_COUNT - 1);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Maps each normalized brand/device key to its rows in file order. The map and its lists are
     * unmodifiable once load returns.
     */
    private final Map<Key, List<Record>> byBrandDevice;
    /**
     * Each accepted row lands in exactly one bucket, so this equals the sum of all bucket sizes.
     */
    private final int recordCount;

    private DeviceCatalogIndex(Map<Key, List<Record>> byBrandDevice, int recordCount) {
        this.byBrandDevice = byBrandDevice;
        this.recordCount = recordCount;
    }

    /**
     * Skips the integrity check: the digest is still computed but never compared.
     */
    public static DeviceCatalogIndex load(InputStream rawInput) throws IOException {
        return loadInternal(rawInput, null);
    }

    /**
     * The expected hash is validated before any input is read. Outer whitespace and upper-case
     * digits are accepted and lower-cased to match the output of toHex.
     */
    public static DeviceCatalogIndex load(
            InputStream rawInput, String expectedSha256Hex
    ) throws IOException {
        if (expectedSha256Hex == null) {
            throw new IOException("Expected asset SHA-256 is null");
        }
        String expected = expectedSha256Hex.trim().toLowerCase(Locale.ROOT);
        if (!expected.matches("[0-9a-f]{64}")) {
            throw new IOException("Expected asset SHA-256 is not 64 hexadecimal characters");
        }
        return loadInternal(rawInput, expected);
    }

    private static DeviceCatalogIndex loadInternal(
            InputStream rawInput, String expectedSha256Hex
    ) throws IOException {
        if (rawInput == null) {
            throw new IOException("Device catalog input is null");
        }

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
        // The digest wraps the raw stream, so it covers the compressed bytes the gzip reader pulls
        // in, not the decoded text.
        DigestInputStream digestInput = new DigestInputStream(rawInput, digest);
        // With REPORT, malformed or unmappable UTF-8 raises a CharacterCodingException, which is
        // an IOException, instead of being replaced. The 64 KiB buffer keeps the
        // character-at-a-time reads in readStrictLine cheap.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new GZIPInputStream(digestInput),
                        UTF8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                ),
                64 * 1024
        );

        // A null header from an empty stream also fails the equals check.
        String header = readStrictLine(reader);
        if (!FIXED_HEADER.equals(header)) {
            throw new IOException("Unexpected device catalog TSV header");
        }

        Map<Key, List<Record>> indexed = new HashMap<>();
        // Holds rows compared on their raw fields to reject exact repeats. Rows that differ only
        // in brand or device case are not duplicates here, and they share a bucket.
        Set<Record> exactRows = new HashSet<>();
        String line;
        int count = 0;
        while ((line = readStrictLine(reader)) != null) {
            count++;
            if (count > MAX_RECORDS) {
                throw new IOException("Unsafe device catalog record count");
            }
            // Limit -1 keeps trailing empty strings, so the line a TAB b TAB TAB gives four fields
            // instead of two. Row numbers in messages add one for the header line.
            String[] fields = line.split("\t", -1);
            if (fields.length != FIELD_COUNT) {
                throw new IOException("Malformed device catalog row "
                        + (count + 1) + ": expected " + FIELD_COUNT + " fields, got "
                        + fields.length);
            }
            boolean nonBlank = false;
            for (int field = 0; field < fields.length; field++) {
                if (fields[field].getBytes(UTF8).length > MAX_FIELD_BYTES) {
                    throw new IOException("Unsafe field length at row "
                            + (count + 1) + ", field " + field);
                }
                // trim strips only characters up to U+0020, so a row holding only U+00A0 still
                // counts as non-blank.
                if (fields[field].trim().length() != 0) {
                    nonBlank = true;
                }
            }
            if (!nonBlank) {
                throw new IOException("All-blank device catalog row " + (count + 1));
            }
            Record record = new Record(fields[0], fields[1], fields[2], fields[3]);
            if (!exactRows.add(record)) {
                throw new IOException("Duplicate device catalog row " + (count + 1));
            }
            Key key = key(record.retailBrand, record.device);
            List<Record> bucket = indexed.get(key);
            if (bucket == null) {
                bucket = new ArrayList<Record>();
                indexed.put(key, bucket);
            }
            bucket.add(record);
        }

        // The hash is compared only after the last line, so malformed content is reported by the
        // parse checks above before any hash mismatch.
        if (expectedSha256Hex != null) {
            String actual = toHex(digest.digest());
            if (!expectedSha256Hex.equals(actual)) {
                throw new IOException("Device catalog SHA-256 mismatch: expected "
                        + expectedSha256Hex + ", got " + actual);
            }
        }

        // Wraps each bucket so that callers of getRecords cannot change the index. The wrappers
        // share the original ArrayLists, which nothing else references after this point.
        Map<Key, List<Record>> immutable = new HashMap<>();
        for (Map.Entry<Key, List<Record>> entry : indexed.entrySet()) {
            immutable.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        return new DeviceCatalogIndex(Collections.unmodifiableMap(immutable), count);
    }

    /**
     * Reads one LF-terminated line character by character and returns "" for an empty line. It
     * returns null only at end of input with nothing pending. It rejects any CR, so CRLF files
     * fail, and it rejects a last line without its LF: abc then end throws, while abc LF then end
     * returns abc and then null. The check before each append caps a line at MAX_LINE_CHARACTERS
     * UTF-16 units.
     */
    private static String readStrictLine(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean sawCharacter = false;
        while (true) {
            int value = reader.read();
            if (value == -1) {
                if (sawCharacter) {
                    throw new IOException("Device catalog TSV does not end with LF");
                }
                return null;
            }
            if (value == '\r') {
                throw new IOException("Device catalog TSV must use LF line endings");
            }
            if (value == '\n') {
                return builder.toString();
            }
            if (builder.length() >= MAX_LINE_CHARACTERS) {
                throw new IOException("Unsafe device catalog line length");
            }
            builder.append((char) value);
            sawCharacter = true;
        }
    }

    /**
     * Null arguments become empty strings before normalizing. A miss returns the shared UNKNOWN
     * instance with an empty list, and a hit returns the whole bucket in file order.
     */
    public LookupResult lookup(String retailBrand, String device) {
        List<Record> records = byBrandDevice.get(key(retailBrand, device));
        if (records == null) {
            return LookupResult.UNKNOWN;
        }
        return new LookupResult(LookupStatus.MATCH, records);
    }

    /**
     * Finds the bucket by normalized key, then requires a case-sensitive match on all four raw
     * fields, with nulls read as empty strings. So lookup can match where this returns false, for
     * example brand abc against a stored ABC.
     */
    public boolean containsExact(
            String retailBrand,
            String marketingName,
            String device,
            String model
    ) {
        LookupResult result = lookup(retailBrand, device);
        if (result.status != LookupStatus.MATCH) {
            return false;
        }
        Record exact = new Record(
                safe(retailBrand),
                safe(marketingName),
                safe(device),
                safe(model)
        );
        return result.records.contains(exact);
    }

    public int getRecordCount() {
        return recordCount;
    }

    private static Key key(String retailBrand, String device) {
        return new Key(normalize(retailBrand), normalize(device));
    }

    /**
     * NFKC runs before trim and lower-casing, so compatibility forms such as fullwidth letters
     * fold first. For example, " Tab X " becomes "tab x".
     */
    private static String normalize(String value) {
        return Normalizer.normalize(safe(value), Normalizer.Form.NFKC)
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Produces lower-case hex with the high nibble first. Masking with 0xff maps negative bytes
     * into 0..255, so (byte) 0xAB gives "ab".
     */
    private static String toHex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            result[index * 2] = alphabet[value >>> 4];
            result[index * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(result);
    }

    public enum LookupStatus { MATCH, UNKNOWN }

    /**
     * Carries a lookup outcome. records is either an unmodifiable bucket or an empty list, never
     * null.
     */
    public static final class LookupResult {

        private static final LookupResult UNKNOWN =
                new LookupResult(LookupStatus.UNKNOWN, Collections.<Record>emptyList());

        private final LookupStatus status;
        private final List<Record> records;

        private LookupResult(LookupStatus status, List<Record> records) {
            this.status = status;
            this.records = records;
        }

        public LookupStatus getStatus() {
            return status;
        }

        public List<Record> getRecords() {
            return records;
        }
    }

    /**
     * Holds one catalog row as raw text. Its fields are never null, because split and safe never
     * yield null, and equals and hashCode rely on this.
     */
    public static final class Record {

        private final String retailBrand;
        private final String marketingName;
        private final String device;
        private final String model;

        private Record(
                String retailBrand,
                String marketingName,
                String device,
                String model
        ) {
            this.retailBrand = retailBrand;
            this.marketingName = marketingName;
            this.device = device;
            this.model = model;
        }

        public String getRetailBrand() { return retailBrand; }

        public String getMarketingName() { return marketingName; }

        public String getDevice() { return device; }

        public String getModel() { return model; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Record)) return false;
            Record that = (Record) other;
            return retailBrand.equals(that.retailBrand)
                    && marketingName.equals(that.marketingName)
                    && device.equals(that.device)
                    && model.equals(that.model);
        }

        @Override
        public int hashCode() {
            int result = retailBrand.hashCode();
            result = 31 * result + marketingName.hashCode();
            result = 31 * result + device.hashCode();
            return 31 * result + model.hashCode();
        }
    }

    private static final class Key {

        private final String brand;
        private final String device;

        private Key(String brand, String device) {
            this.brand = brand;
            this.device = device;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key)) return false;
            Key that = (Key) other;
            return brand.equals(that.brand) && device.equals(that.device);
        }

        @Override
        public int hashCode() {
            return brand.hashCode() * 31 + device.hashCode();
        }
    }
}
