/*
 * Starts the about screen under Robolectric and checks the three version labels it fills: the
 * app's, and one each for the two P2P modules.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.upCam.Connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheAppAndP2PLibraryVersions() {
		// setup() runs the activity through create, start and resume, so the labels are filled
		// before they are read.
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
		// the native layer's stand-in reports 1.2.0.0 for both modules, as 0x01020000
		assertEquals("1.2.0.0", ((TextView) activity.findViewById(R.id.tvIOTC)).getText().toString());
		assertEquals("1.2.0.0", ((TextView) activity.findViewById(R.id.tvAV)).getText().toString());
	}
}
