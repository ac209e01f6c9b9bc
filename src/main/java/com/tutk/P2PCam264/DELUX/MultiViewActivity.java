/*
 * The state lives in static fields, not in an activity instance, so it lasts as long as the
 * process and every screen shares it.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Activity;

/** The multi view's shared state that live view reads. */
public class MultiViewActivity extends Activity {
	/** taps on live view's info panel; from the 10th on it shows the full statistics */
	public static int nShowMessageCount = 0;
	public static boolean mStartShowWithoutIOCtrl = false;
}
