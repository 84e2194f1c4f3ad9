/*
 * Read-only device identity whose nine fields are trimmed at construction, with null turned into
 * an empty string, so no field is ever null. hasCoreIdentity tests the three fields the spoof
 * probe insists on. normalize produces the key used for every identity comparison.
 */
package com.torsatec.guard.v2.model;

import java.util.Locale;

/** 归一化的只读设备身份。 */
public final class DeviceIdentity {
    public final String manufacturer;
    public final String brand;
    public final String model;
    public final String device;
    public final String product;
    public final String fingerprint;
    public final String socManufacturer;
    public final String socModel;
    public final String board;

    public DeviceIdentity(String manufacturer, String brand, String model, String device,
                          String product, String fingerprint, String socManufacturer,
                          String socModel, String board) {
        this.manufacturer = clean(manufacturer);
        this.brand = clean(brand);
        this.model = clean(model);
        this.device = clean(device);
        this.product = clean(product);
        this.fingerprint = clean(fingerprint);
        this.socManufacturer = clean(socManufacturer);
        this.socModel = clean(socModel);
        this.board = clean(board);
    }

    public boolean hasCoreIdentity() {
        return !manufacturer.isEmpty() && !model.isEmpty() && !device.isEmpty();
    }

    /**
     * Trims, lower-cases with the root locale and removes spaces, so " Pixel 7 " becomes "pixel7".
     * Null becomes an empty string.
     */
    public static String normalize(String value) {
        return clean(value).toLowerCase(Locale.ROOT).replace(" ", "");
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
