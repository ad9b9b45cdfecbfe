/*
 * Catalogue of phone models, each tagged with one of three compatibility statuses. findCurrent
 * matches the running phone against this list by its model code, and toString renders an entry for
 * display.
 */
package it.ct.freestylelibre.android;

import android.os.Build;

import it.ct.common.java.LocalizedFormat;

public enum FreestyleDevice {
    LG_G3("LG", "D855", "G3", Status.OK),

    SAMSUNG_GALAXY_A3("Samsung", "SM-A300", "Galaxy A3", Status.OK),

    SAMSUNG_GALAXY_ACE3("Samsung", "GT-S7270", "Galaxy A3", Status.OK),

    SAMSUNG_GALAXY_S3("Samsung", "GT-I9300", "Galaxy S3", Status.OK),

    SAMSUNG_GALAXY_S3_NEO("Samsung", "GT-I9301", "Galaxy S3 Neo", Status.OK),

    SAMSUNG_GALAXY_S4_MINI("Samsung", "GT-I9195", "Galaxy S4 Mini", Status.OK),

    SAMSUNG_GALAXY_S7_EDGE("Samsung", "SM-G935", "Galaxy S7 Edge", Status.OK),

    BLACKBERRY_Z10("BlackBerry", "Z10", "Z10", Status.INCOMPATIBLE),

    HUAWEI_HONOR_V8("Huawei", "Honor V8", "Honor V8", Status.BREAK_SENSOR),

    HUAWEI_NEXUS_6P("Huawei", "Nexus 6P", "Nexus 6P", Status.BREAK_SENSOR),

    HUAWEI_P8_LITE("Huawei", "ALE-L21", "P8 Lite", Status.BREAK_SENSOR),

    LG_NEXUS_5("LG", "D821", "Nexus 5", Status.BREAK_SENSOR),

    LG_NEXUX_5X("LG", "Nexus 5X", "Nexus 5X", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_CORE_PRIME("Samsung", "SM-G361", "Galaxy Core Prime", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_GRAND_PRIME("Samsung", "SM-G531", "Galaxy Grand Prime", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_A3_2016("Samsung", "SM-A310", "Galaxy A3 2016", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_J3("Samsung", "SM-J320", "Galaxy J3", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_J5("Samsung", "SM-J500", "Galaxy J5", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_NOTE5("Samsung", "SM-N920", "Galaxy Note 5", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_S7("Samsung", "SM-G930", "Galaxy S7", Status.BREAK_SENSOR),

    SAMSUNG_GALAXY_YOUNG2("Samsung", "SM-G130", "Galaxy Young 2", Status.BREAK_SENSOR),

    XIAOMI_MI5("Xiaomi", "MI5", "MI 5", Status.BREAK_SENSOR),

    XIAOMI_MIX("Xiaomi", "MIX", "MIX", Status.BREAK_SENSOR);

    /**
     * The maker's name and marketName are only used for display; model is the code that
     * findCurrent looks for in Build.MODEL.
     */
    public final String manufacturer;
    public final String model;
    public final String marketName;
    /**
     * Each constant carries exactly one of the three Status values declared below.
     */
    public final Status status;

    FreestyleDevice(String manufacturer, String model, String marketName, Status status) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.marketName = marketName;
        this.status = status;
    }

    /** Returns the first known device whose model code occurs in {@link Build#MODEL}, or null. */
    public static FreestyleDevice findCurrent() {
        // Declaration order decides the match: the first constant whose model code is a substring
        // of Build.MODEL wins, so a shorter code listed earlier shadows longer ones that contain
        // it.
        for (FreestyleDevice device : FreestyleDevice.values()) {
            // This is a substring test, not an equality test, so a suffixed build string still
            // matches. For example, "SM-G935F" contains "SM-G935" and so resolves to
            // SAMSUNG_GALAXY_S7_EDGE.
            if (Build.MODEL.contains(device.model)) {
                return device;
            }
        }

        // Any model not in the list lands here, so callers must handle a null result.
        return null;
    }

    public enum Status {
        OK, BREAK_SENSOR, INCOMPATIBLE
    }

    @Override
    public String toString() {
        // Placeholders 1, 2 and 3 take the maker, the market name and the model code in that
        // order. LG_G3 therefore shows maker LG and name G3, followed by D855 in parentheses.
        return LocalizedFormat.format("%1$s %2$s (%3$s)", new Object[]{manufacturer, marketName, model});
    }
}
