/*
 * Maps the active network to a short label using the NetworkInfo API. A missing or disconnected
 * network gives "-", Wi-Fi gives "WIFI", and a mobile network is sorted by its subtype into a
 * generation group. Any other network type, and any mobile subtype not listed, falls through to
 * "?".
 */
package at.drei.cloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * Returns the class of the active network: "WIFI", "2G", "3G", "4G" or "5G", "?" for another
     * kind of network, and "-" when there is no connection.
     */
    public static String getNetworkClass(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        // A network that exists but is still connecting also counts as no connection and gives
        // "-".
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "-";
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The subtype of a mobile network is one of TelephonyManager's network types.
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN is a mobile subtype, so a connection reported this way is labelled "4G"
                // rather than "WIFI".
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
            }
        }

        // Reached for non-Wi-Fi, non-mobile types such as Ethernet, and for mobile subtypes the
        // switch does not list, e.g. NETWORK_TYPE_UNKNOWN.
        return "?";
    }
}
