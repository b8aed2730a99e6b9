package com.garvira.comm.entry;

/**
 * Mobile carrier codes, as bits of the terminal line mask (see SPPortalInfo.terminalMask).
 */
public class SPNetworkInfo {
    /**
     * Distinct bits, so carriers can be OR'ed into one mask: MOBILE|TELECOM is 0x000A.
     */
    public static final int CARRIER_MOBILE = 0x0002;
    public static final int CARRIER_UNICOM = 0x0004;
    public static final int CARRIER_TELECOM = 0x0008;
    public static final int CARRIER_UNKNOWN = 0x0100;

    /**
     * Reads the carrier from the MCC+MNC at the start of an IMSI or SIM operator code.
     */
    public static int parseCarrier(String imsi) {
        // Only codes with country code 460 are read. Null or fewer than five characters gives
        // UNKNOWN.
        if (imsi == null || imsi.length() < 5 || !imsi.startsWith("460")) {
            return CARRIER_UNKNOWN;
        }
        // The two digits after 460, e.g. "46001" gives "01", which is UNICOM.
        switch (imsi.substring(3, 5)) {
            case "00": case "02": case "04": case "07": case "08":
                return CARRIER_MOBILE;
            case "01": case "06": case "09":
                return CARRIER_UNICOM;
            case "03": case "05": case "11":
                return CARRIER_TELECOM;
            default:
                return CARRIER_UNKNOWN;
        }
    }
}
