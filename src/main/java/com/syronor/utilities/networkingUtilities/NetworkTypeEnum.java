package com.syronor.utilities.networkingUtilities;

/**
 * WiFi plus mobile subtypes mapped from TelephonyManager. Unknown covers no connection and any
 * unmapped subtype.
 */
public enum NetworkTypeEnum {
    /**
     * WiFi
     */
    WiFi,
    /**
     * xRTT
     */
    xRTT,
    /**
     * CDMA
     */
    CDMA,
    /**
     * EDGE
     */
    EDGE,
    /**
     * EVDO_0
     */
    EVDO_0,
    /**
     * EVDO_A
     */
    EVDO_A,
    /**
     * GPRS
     */
    GPRS,
    /**
     * HSDPA
     */
    HSDPA,
    /**
     * HSPA
     */
    HSPA,
    /**
     * HSUPA
     */
    HSUPA,
    /**
     * UMTS
     */
    UMTS,
    /**
     * EHRPD
     */
    EHRPD,
    /**
     * EVDO_B
     */
    EVDO_B,
    /**
     * HSPAP
     */
    HSPAP,
    /**
     * IDEN
     */
    IDEN,
    /**
     * LTE
     */
    LTE,
    /**
     * Network type is unknown
     */
    Unknown
}
