/*
 * Builds ServiceDialog through its full lifecycle with Robolectric and checks that clicking
 * btnCancel finishes the activity.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertTrue;

import com.upCam.Connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialog that shows over the lock screen: its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDialogTest {

	@Test
	public void cancelClosesTheDialog() {
		ServiceDialog dialog = Robolectric.buildActivity(ServiceDialog.class).setup().get();
		dialog.findViewById(R.id.btnCancel).performClick();
		assertTrue(dialog.isFinishing());
	}
}
