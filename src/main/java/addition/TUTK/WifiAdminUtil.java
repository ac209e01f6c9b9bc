/*
 * Wraps the application-wide WifiManager to scan, read the current network and join a network by
 * SSID and security type. connect builds a WifiConfiguration, uses findConfig to remove any saved
 * network with the same SSID, adds the new one and switches to it. connectSpecificAP reuses a
 * saved network when findConfig finds one, and otherwise joins only open networks through connect.
 * SSIDs are compared with their quotes stripped, because WifiManager and saved configurations
 * report them quoted while scan results do not.
 */
package addition.TUTK;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi as the add screens use it: scan, the current network, and joining a network
 * (the camera's own hotspot or the home network) through WifiManager.
 */
public class WifiAdminUtil {
    private WifiManager wifiManager;

    public WifiAdminUtil(Context context) {
        // The application context is used so the manager keeps no reference to the Activity passed
        // in.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean startScan() {
        return wifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        List<ScanResult> list = wifiManager.getScanResults();
        // getScanResults can return null, so callers get an empty list they can loop over without
        // a check.
        return list == null ? new ArrayList<ScanResult>() : list;
    }

    /** The SSID of the network the phone is on, as WifiManager reports it (often in quotes); never null. */
    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }

    /** Whether the phone is on the network of this scan entry. */
    public boolean isConnect(ScanResult result) {
        // The quotes are stripped from the reported SSID, so a connection reported as "Home" in
        // quotes matches a scan entry whose SSID is the bare Home.
        return result != null && getSSID().replace("\"", "").equals(result.SSID);
    }

    /** Adds (or replaces) the network with this SSID, password and security, and switches to it. */
    public boolean connect(String ssid, String password, WifiConnect.WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a literal SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        if (type == WifiConnect.WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == WifiConnect.WifiCipherType.WIFICIPHER_WEP) {
            // WEP puts the key in slot 0 as a quoted ASCII key, with shared-key authentication and
            // no key management.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            // Every type other than NOPASS and WEP, WPA included, is set up as a WPA pre-shared
            // key.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // A saved network with the same SSID is removed first, so addNetwork does not leave two
        // entries and the new password takes effect.
        WifiConfiguration old = findConfig(ssid);
        if (old != null)
            wifiManager.removeNetwork(old.networkId);
        int netId = wifiManager.addNetwork(config);
        LogUtils.I("WifiAdminUtil", "connect " + ssid + " netId = " + netId);
        // addNetwork returns -1 on failure, and the short-circuit then keeps enableNetwork and
        // reconnect from running. Passing true to enableNetwork disables the other networks, so
        // the phone moves to this one.
        return netId != -1 && wifiManager.enableNetwork(netId, true) && wifiManager.reconnect();
    }

    /** Switches to this access point: a network the phone already knows, or an open one. */
    public boolean connectSpecificAP(ScanResult result) {
        // A network that is already saved is switched to directly, using its stored credentials.
        WifiConfiguration config = findConfig(result.SSID);
        if (config != null)
            return wifiManager.enableNetwork(config.networkId, true) && wifiManager.reconnect();
        String caps = result.capabilities == null ? "" : result.capabilities.toUpperCase();
        // An unsaved secured network cannot be joined without a password, so this returns false
        // without trying.
        if (caps.contains("WPA") || caps.contains("WEP"))
            return false;
        return connect(result.SSID, "", WifiConnect.WifiCipherType.WIFICIPHER_NOPASS);
    }

    private WifiConfiguration findConfig(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Saved SSIDs carry quotes, so they are stripped before comparing with the bare
                // ssid. The first match wins.
                if (config.SSID != null && config.SSID.replace("\"", "").equals(ssid))
                    return config;
            }
        }
        return null;
    }
}
