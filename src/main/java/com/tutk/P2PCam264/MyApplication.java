/*
 * Runs once per process, before any activity: the storage paths become usable, the stored push
 * token goes into both static holders, and the launch counters in sp_config move forward.
 */
package com.tutk.P2PCam264;

import android.app.Application;

import com.evvedor.push.GoogleFcmPush;
import com.tutk.widget.SPUtils;
import com.tutk.widget.StoragePathUtils;

import general.DatabaseManager;

/**
 * The app's start: hands the storage helpers their Context, reads back the kept push token and
 * counts the launches that the rating prompt waits for ("startUpTime", and "isFirstTime" = the
 * first launch's time).
 */
public class MyApplication extends Application {

	/** set by live view when it has shown a frame; the home screen then checks the rating prompt */
	public static boolean isShow = false;

	@Override
	public void onCreate() {
		super.onCreate();
		StoragePathUtils.init(this);
		GoogleFcmPush.GOOGLE_TOKEN = DatabaseManager.s_GCM_token = (String) SPUtils.get(this, "push_token", null);

		// Reads the count with an int default and writes it back plus one, so the fourth launch
		// stores 4.
		SPUtils.put(this, "startUpTime", (int) SPUtils.get(this, "startUpTime", 0) + 1);
		// 0 means the key was never written, so the first launch's time is stored once and never
		// replaced.
		if ((long) SPUtils.get(this, "isFirstTime", 0L) == 0L) {
			SPUtils.put(this, "isFirstTime", System.currentTimeMillis());
		}
	}
}
