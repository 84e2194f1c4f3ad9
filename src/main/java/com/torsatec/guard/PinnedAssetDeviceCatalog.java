/*
 * Answers device-identity queries from a catalog index that is loaded at most once per process and
 * shared through static fields. findCandidates calls loadIndex, which opens the APK asset through
 * reflective AssetManager calls and passes the stream and the pinned hash to
 * DeviceCatalogIndex.load; a failure leaves a null index and a recorded error message. Lookups by
 * brand, and by manufacturer when it differs, become CatalogCandidate objects, and each one later
 * grades itself against the runtime identity as MATCH, CONFLICT or INDETERMINATE.
 */
package com.torsatec.guard;

import android.content.Context;

import com.obnevio.devicecatalog.DeviceCatalogIndex;
import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.spi.DeviceCandidate;
import com.torsatec.guard.v2.spi.DeviceCatalog;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A compressed catalog snapshot is embedded in the APK assets; the compact index is rebuilt in memory,
 * checked against a fixed hash and cached statically.
 */
final class PinnedAssetDeviceCatalog implements DeviceCatalog {
    static final String FIXED_COMPRESSED_SHA256 = "9ed18a05fb30d13d8de5e85e69c087bf552d0bfc84f88bc509cba1f6de73cd4b";
    /**
     * Set only after a load attempt made with a non-null context; while it is false, every call
     * retries the load. The fields are volatile so the unlocked fast-path read in loadIndex sees
     * values written inside the lock.
     */
    private static volatile boolean attempted;
    private static volatile DeviceCatalogIndex cachedIndex;
    private static volatile String cachedError;
    private final Context context;

    PinnedAssetDeviceCatalog(Context context) { this.context = context; }

    /**
     * Returns an error observation when the index failed to load. Candidates are keyed by id in
     * insertion order, so a record found by both the brand and the manufacturer lookup appears
     * once, at its first position.
     */
    public Observation<List<DeviceCandidate>> findCandidates(DeviceIdentity identity) {
        DeviceCatalogIndex index = loadIndex();
        if (index == null)
            return Observation.error("device catalog unavailable: "
                + (cachedError == null ? "unknown load failure" : cachedError));
        Map<String, DeviceCandidate> candidates = new LinkedHashMap<String, DeviceCandidate>();
        add(index.lookup(identity.brand, identity.device), candidates);
        // The second lookup runs only when manufacturer and brand differ after normalization; for
        // example, " Abc " and "abc" both normalize to "abc", so it is skipped.
        if (!normalize(identity.manufacturer).equals(normalize(identity.brand)))
            add(index.lookup(identity.manufacturer, identity.device), candidates);
        return Observation.available(Collections.unmodifiableList(new ArrayList<DeviceCandidate>(candidates.values())));
    }

    private DeviceCatalogIndex loadIndex() {
        if (attempted) return cachedIndex;
        synchronized (PinnedAssetDeviceCatalog.class) {
            if (attempted) return cachedIndex;
            InputStream in = null;
            try {
                if (context == null) throw new IllegalStateException("Context is null");
                // AssetManager is reached by reflection, so an error thrown inside getAssets or
                // open arrives wrapped in InvocationTargetException; unwrap recovers the inner
                // cause for the message.
                Object assets = context.getClass().getMethod("getAssets").invoke(context);
                if (assets == null) throw new IllegalStateException("getAssets returned null");
                Object stream = assets.getClass().getMethod("open", String.class).invoke(assets, DeviceCatalogIndex.DEFAULT_ASSET_NAME);
                if (!(stream instanceof InputStream)) throw new IllegalStateException("AssetManager.open returned non-stream");
                in = (InputStream) stream;
                cachedIndex = DeviceCatalogIndex.load(in, FIXED_COMPRESSED_SHA256);
                cachedError = null;
            } catch (Throwable error) {
                Throwable cause = unwrap(error);
                cachedIndex = null;
                cachedError = cause.getClass().getSimpleName() + ": " + cause.getMessage();
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ignore) {}
                // With a null context the attempt is not latched, so a later call on a catalog
                // built with a context can still load the index.
                attempted = context != null;
            }
            return cachedIndex;
        }
    }

    private static void add(DeviceCatalogIndex.LookupResult result, Map<String, DeviceCandidate> out) {
        // A non-MATCH status adds nothing. A duplicate id replaces the earlier candidate's value
        // but keeps its map position.
        if (result.getStatus() != DeviceCatalogIndex.LookupStatus.MATCH) return;
        for (DeviceCatalogIndex.Record record : result.getRecords()) {
            DeviceCandidate candidate = new CatalogCandidate(record);
            out.put(candidate.getId(), candidate);
        }
    }

    /**
     * Null becomes empty. NFKC folds compatibility forms such as full-width letters, and then
     * trimming and root-locale lowercasing turn " Abc 7 " into "abc 7".
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
            .trim().toLowerCase(Locale.ROOT);
    }

    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while (current instanceof InvocationTargetException && current.getCause() != null) current = current.getCause();
        return current;
    }

    private static final class CatalogCandidate implements DeviceCandidate {
        private final String id, brand, device, model, marketingName;
        CatalogCandidate(DeviceCatalogIndex.Record record) {
            brand = record.getRetailBrand();
            marketingName = record.getMarketingName();
            device = record.getDevice();
            model = record.getModel();
            id = brand + "/" + device + "/" + model;
        }
        public String getId() { return id; }
        /**
         * The device must match, and the catalog brand must equal either the runtime brand or the
         * manufacturer; otherwise the result is CONFLICT. An empty runtime model yields
         * INDETERMINATE. For example, a catalog marketing name "Abc One" with runtime model "abc
         * one" gives MATCH.
         */
        public Match assess(DeviceIdentity identity) {
            if (!normalize(device).equals(normalize(identity.device))) return Match.CONFLICT;
            boolean brandMatch = normalize(brand).equals(normalize(identity.brand))
                || normalize(brand).equals(normalize(identity.manufacturer));
            if (!brandMatch) return Match.CONFLICT;
            String runtimeModel = normalize(identity.model);
            if (runtimeModel.isEmpty()) return Match.INDETERMINATE;
            return runtimeModel.equals(normalize(model)) || runtimeModel.equals(normalize(marketingName))
                ? Match.MATCH : Match.CONFLICT;
        }
        public String describe(DeviceIdentity identity) {
            return "catalog[brand=" + brand + ",device=" + device + ",model=" + model + ",marketing=" + marketingName
                + "] runtime[brand=" + identity.brand + ",manufacturer=" + identity.manufacturer
                + ",device=" + identity.device + ",model=" + identity.model + "]";
        }
    }
}
