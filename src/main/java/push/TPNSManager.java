package push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/** The push server's address and what the app tells it about this phone. */
public class TPNSManager {

	/**
	 * Command address of the push server; the commands are appended to it. The setting (system property)
	 * named after the server points it elsewhere, e.g. at a local stand-in.
	 */
	public static String URL = System.getProperty("iospush1.vendor.example", "http://iospush1.vendor.example") + "/tpns?";

	/** This installation's id at the push server, made on first use. */
	public static String getUDID(Context context) {
		SharedPreferences settings = context.getSharedPreferences("TPNS", Context.MODE_PRIVATE);
		String udid = settings.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString().replace("-", "");
			settings.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
