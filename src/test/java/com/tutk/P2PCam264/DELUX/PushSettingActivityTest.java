/*
 * Checks the push setting screen's result on back. Turning swPush on and pressing back saves true
 * under settings in the Push Setting preferences and returns RESULT_OK with that value as an
 * extra. A second screen left untouched returns RESULT_CANCELED.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Switch;

import com.upCam.Connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushSettingActivityTest {

	@Test
	public void toggledSwitchIsSavedAndReturned_unchangedIsCanceled() {
		PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		((Switch) activity.findViewById(R.id.swPush)).setChecked(true);
		// The result is read from the shadow straight after the back key; nothing else has to
		// deliver it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("settings", false));
		assertTrue(activity.getSharedPreferences("Push Setting", Context.MODE_PRIVATE).getBoolean("settings", false));

		// The second screen starts with the saved true, so leaving it unchanged counts as canceled
		// even though push is on.
		PushSettingActivity again = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}
}
