package org.teldafen.dorvitor.mod.pds;

/**
 * Names the golden threads that guard persisted data.
 */
public class PDSUtils {
    /**
     * The golden thread id of a pds (or of a directory of pds, "pds:/a/") in a zone of an
     * instance.
     */
    public static String getGoldenThread(String aInstance, String aZone, String aIdentifier) {
        return "gt:pds:" + aInstance + ":" + aZone + ":" + aIdentifier;
    }
}
