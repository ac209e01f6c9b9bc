/*
 * Sets the app's resources to the phone's language: checkLang takes the system locale and writes
 * it into the app's configuration.
 */
package com.tutk.P2PCam264;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Keeps the app's texts in the phone's language. */
public class Util {

	public static Locale getSystemLang(Context context) {
		// The system resources hold the phone's own locale, not one the app may have set; the
		// context is unused.
		return Resources.getSystem().getConfiguration().locale;
	}

	public static void updateLocalLang(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static void checkLang(Context context) {
		updateLocalLang(context, getSystemLang(context));
	}
}
