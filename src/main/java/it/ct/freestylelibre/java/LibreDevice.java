package it.ct.freestylelibre.java;

import android.os.Build;

import it.ct.common.java.LocalizedFormat;

/**
 * Known phones with their compatibility status, matched against the running device's model string.
 */
public enum LibreDevice {
    /** LG G3 */
    LG_G3("LG", "D855", "G3", LibreDevice.Status.OK),
    /** Samsung Galaxy A3 */
    SAMSUNG_GALAXY_A3("Samsung", "SM-A300", "Galaxy A3", LibreDevice.Status.OK),
    /** Samsung Galaxy Ace 3 */
    SAMSUNG_GALAXY_ACE3("Samsung", "GT-S7270", "Galaxy Ace 3", LibreDevice.Status.OK),
    /** Samsung Galaxy S3 */
    SAMSUNG_GALAXY_S3("Samsung", "GT-I9300", "Galaxy S3", LibreDevice.Status.OK),
    /** Samsung Galaxy S3 Neo */
    SAMSUNG_GALAXY_S3_NEO("Samsung", "GT-I9301", "Galaxy S3 Neo", LibreDevice.Status.OK),
    /** Samsung Galaxy S4 Mini */
    SAMSUNG_GALAXY_S4_MINI("Samsung", "GT-I9195", "Galaxy S4 Mini", LibreDevice.Status.OK),
    /** Samsung Galaxy S7 Edge */
    SAMSUNG_GALAXY_S7_EDGE("Samsung", "SM-G935", "Galaxy S7 Edge", LibreDevice.Status.OK),
    
    /** BlackBerry Z10 */
    BLACKBERRY_Z10("BlackBerry", "Z10", "Z10", LibreDevice.Status.INCOMPATIBLE),

    /** Huawei Honor V8 */
    HUAWEI_HONOR_V8("Huawei", "Honor V8", "Honor V8", LibreDevice.Status.BREAK_SENSOR),
    /** Huawei Nexus 6P */
    HUAWEI_NEXUS_6P("Huawei", "Nexus 6P", "Nexus 6P", LibreDevice.Status.BREAK_SENSOR),
    /** Huawei P8 Lite */
    HUAWEI_P8_LITE("Huawei", "ALE-L21", "P8 Lite", LibreDevice.Status.BREAK_SENSOR),
    /** Google Pixel */
    GOOGLE_PIXEL("Google", "Pixel", "Pixel", LibreDevice.Status.BREAK_SENSOR),
    /** LG K8 */
    LG_K8("LG", "K350", "K8", LibreDevice.Status.BREAK_SENSOR),
    /** LG Nexus 5 */
    LG_NEXUS_5("LG", "D821", "Nexus 5", LibreDevice.Status.BREAK_SENSOR),
    /** LG Nexus 5X */
    LG_NEXUX_5X("LG", "Nexus 5X", "Nexus 5X", LibreDevice.Status.BREAK_SENSOR),
    /** Samsung Galaxy Core Prime */
    SAMSUNG_GALAXY_CORE_PRIME("Samsung", "SM-G361", "Galaxy Core Prime", LibreDevice.Status.BREAK_SENSOR),
    /** Samsung Galaxy Grand Prime */
    SAMSUNG_GALAXY_GRAND_PRIME("Samsung", "SM-G531", "Galaxy Grand Prime", LibreDevice.Status.BREAK_SENSOR),
    /** Samsung Galaxy A3 2016 */
    SAMSUNG_GALAXY_A3_2016("Samsung", "SM-A310", "Galaxy A3 2016", LibreDevice.Status.BREAK_SENSOR),
    /** Samsung Galaxy J3 */
    SAMSUNG_GALAXY_J3("Samsung", "SM-J320", "Galaxy J3", LibreDevice.Status.BREAK_SENSOR),
    /** Samsung Galaxy Note 5 */
    SAMSUNG_GALAXY_NOTE5("Samsung", "SM-N920", "Galaxy Note 5", LibreDevice.Status.BREAK_SENSOR),
    /** Samsung Galaxy S7 */
    SAMSUNG_GALAXY_S7("Samsung", "SM-G930", "Galaxy S7", LibreDevice.Status.BREAK_SENSOR),
    /** Samsung Galaxy Young 2 */
    SAMSUNG_GALAXY_YOUNG2("Samsung", "SM-G130", "Galaxy Young 2", LibreDevice.Status.BREAK_SENSOR),
    /** Xiaomi MI 5 */
    XIAOMI_MI5("Xiaomi", "MI5", "MI 5", LibreDevice.Status.BREAK_SENSOR),
    /** Xiaomi MIX */
    XIAOMI_MIX("Xiaomi", "MIX", "MIX", LibreDevice.Status.BREAK_SENSOR);

    /** Stato del dispositivo */
    public enum Status {
        /** Compatibile */
        OK,
        /** Rompe il sensore */
        BREAK_SENSOR,
        /** Incompatibile */
        INCOMPATIBLE;
    }

    /** Produttore del dispositivo */
    public final String manufacturer;
    /** Modello del dispositivo */
    public final String model;
    /** Nome commerciale del dispositivo */
    public final String marketName;
    /** Stato del dispositivo */
    public final Status status;

    private LibreDevice(String manufacturer, String model, String marketName, Status status) {
        /**
         * Costruisce il dispositivo
         *
         * @param manufacturer Produttore del dispositivo
         * @param model Modello del dispositivo
         * @param marketName Nome commerciale del dispositivo
         * @param status Stato del dispositivo
         */
        this.manufacturer = manufacturer;
        this.model = model;
        this.marketName = marketName;
        this.status = status;
    }

    /**
    * Rileva il dispositivo
    * 
    * @return Dispositivo, altrimenti null
    */
    public static LibreDevice detect() {
        // Entries are tested in declaration order and the first whose model is a substring of
        // Build.MODEL wins, so a short model code can shadow a longer one declared later.
        LibreDevice models[] = LibreDevice.values();
        LibreDevice match = null;
        int i = 0;
        int len = models.length;
        do {
            if(i >= len)
                break;
            LibreDevice current = models[i];
            // Matching is case-sensitive and uses contains, so a device reporting "SM-G935F"
            // matches the "SM-G935" entry.
            if(Build.MODEL.contains(current.model)) {
                match = current;
                break;
            }
            i++;
        } while(true);
        // Null when no entry matches; callers must treat an unlisted device as unknown, not as OK.
        return match;
    }

    /**
    * Formatta in stringa
    *
    */
    @Override
    public String toString() {
        // Produces text such as "Samsung Galaxy S3 (GT-I9300)" using the current formatting
        // locale.
        return LocalizedFormat.format("%1$s %2$s (%3$s)", new Object[] {
            manufacturer, marketName, model
        });
    }
}
