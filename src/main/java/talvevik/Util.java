/*
 * Formats the versions of the AV and IOTC native libraries as dotted strings, and reports whether
 * any active network exists.
 */
package talvevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class Util {

    // 將 32 位元版本號拆成四個位元組, 組成 a.b.c.d 格式
    public static String getAVAPis() {
        int uiVersion = AVAPIs.avGetAVApiVer();
        StringBuffer sb = new StringBuffer();
        byte[] versionBytes = new byte[4];
        versionBytes[3] = (byte) uiVersion;
        versionBytes[2] = (byte) (uiVersion >>> 8);
        versionBytes[1] = (byte) (uiVersion >>> 16);
        versionBytes[0] = (byte) (uiVersion >>> 24);
        // Java bytes are signed, so the mask is needed: a byte of 0xC8 would print as -56 without
        // it and prints as 200 with it.
        sb.append(String.valueOf(versionBytes[0] & 0xFF));
        sb.append(".");
        sb.append(String.valueOf(versionBytes[1] & 0xFF));
        sb.append(".");
        sb.append(String.valueOf(versionBytes[2] & 0xFF));
        sb.append(".");
        sb.append(String.valueOf(versionBytes[3] & 0xFF));

        return sb.toString();
    }

    public static String getIOTCAPis() {
        // IOTC_Get_Version returns its value through this one-element array instead of as a return
        // value.
        int[] uiVersion = new int[1];
        IOTCAPIs.IOTC_Get_Version(uiVersion);
        StringBuffer sb = new StringBuffer();
        byte[] versionBytes = new byte[4];
        versionBytes[3] = (byte) uiVersion[0];
        versionBytes[2] = (byte) (uiVersion[0] >>> 8);
        versionBytes[1] = (byte) (uiVersion[0] >>> 16);
        versionBytes[0] = (byte) (uiVersion[0] >>> 24);
        sb.append(String.valueOf(versionBytes[0] & 0xFF));
        sb.append(".");
        sb.append(String.valueOf(versionBytes[1] & 0xFF));
        sb.append(".");
        sb.append(String.valueOf(versionBytes[2] & 0xFF));
        sb.append(".");
        sb.append(String.valueOf(versionBytes[3] & 0xFF));

        return sb.toString();
    }



    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only null is tested, so a network that exists but is not connected still gives true,
        // which is looser than the check in HttpGetTool.
        if(networkInfo == null) {
            return false;
        }

        return true;
    }

}
