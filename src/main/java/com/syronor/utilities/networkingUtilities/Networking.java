/*
 * Classifies the device's active network connection as a NetworkTypeEnum value. It asks
 * ConnectivityManager for the active network and returns WiFi for a Wi-Fi connection. Otherwise it
 * maps the connection's subtype, which for mobile data is a TelephonyManager network type code.
 * The result is Unknown when there is no active network or when the subtype is not one of the
 * listed codes.
 */
package com.syronor.utilities.networkingUtilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Networking {
    public static NetworkTypeEnum getNetworkType(Context context) {
        // The system service is looked up on every call; nothing is cached between calls.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network, and that case ends
        // in the else branch.
        if (activeNetwork != null) {
            // The type check comes first, so a Wi-Fi connection never reaches the subtype switch.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkTypeEnum.WiFi;
            }

            // Any non-WiFi connection is classified by its subtype
            switch (activeNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return NetworkTypeEnum.xRTT;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return NetworkTypeEnum.CDMA;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return NetworkTypeEnum.EDGE;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return NetworkTypeEnum.EVDO_0;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return NetworkTypeEnum.EVDO_A;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return NetworkTypeEnum.GPRS;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return NetworkTypeEnum.HSDPA;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return NetworkTypeEnum.HSPA;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return NetworkTypeEnum.HSUPA;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NetworkTypeEnum.UMTS;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return NetworkTypeEnum.EHRPD;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return NetworkTypeEnum.EVDO_B;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkTypeEnum.HSPAP;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkTypeEnum.IDEN;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetworkTypeEnum.LTE;
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // Any subtype code not listed above also lands here, so a non-Wi-Fi connection
                // without a recognised mobile subtype reports Unknown.
                default:
                    return NetworkTypeEnum.Unknown;
            }
        } else {
            return NetworkTypeEnum.Unknown;
        }
    }
}
