/*
 * Wraps WifiManager and ConnectivityManager to answer two questions: whether the active network is
 * a connected Wi-Fi one, and the current Wi-Fi SSID.
 */
package talvevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Whether the phone is on Wi-Fi now, and the SSID of that network (in quotes, as WifiManager
 * reports it).
 */
public class WifiAdmin {
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    public WifiAdmin(Context context) {
        // WifiManager comes from the application context, so this object holds no activity.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifi() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, when it is not Wi-Fi, or while it is still
        // connecting.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // Never null: empty when there is no connection info or SSID, and otherwise returned with
        // its quotes.
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }
}
