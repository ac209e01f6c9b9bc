/*
 * Names the three security kinds the add screens tell apart: WEP, WPA (any pre-shared key) and
 * open.
 */
package addition.TUTK;

/**
 * The kinds of Wi-Fi security the add screens tell apart. SelectAPActivity passes one back as the
 * Serializable extra "enc", and WifiAdminUtil.connect builds the network configuration from it.
 */
public class WifiConnect {

    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }
}
