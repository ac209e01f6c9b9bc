package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.ui.Custom_GIF_Loading_Dialog;
import com.tutk.widget.SPUtils;
import com.upCam.Connect.R;

import java.util.List;

import general.ThreadTPNS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import simcam.SimCamera;
import simcam.SimNetwork;

/** The rules the home screen's jobs rest on: status, saved order, removal, and when to ask for a rating. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
	static final String GARAGE = "SIMCAM00000000000001";
	static final String DOOR = "SIMCAM00000000000002";
	static final String ATTIC = "SIMCAM00000000000003";

	private HomeScreen home;

	@Before
	public void cameras() {
		SimNetwork.reset();
		SimNetwork.get().add(GARAGE, "1234");
		SimNetwork.get().add(DOOR, "4321");
	}

	@After
	public void close() {
		if (home != null)
			home.close();
		SimNetwork.reset();
	}

	@Test
	public void statusDecidesTheRefreshIconAndWhatItDoes() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "1234", "Door", ATTIC, "1234", "Attic");
		home.waitForStatus(1, R.string.connstus_wrong_password);
		View wrongPassword = home.row(1).findViewById(R.id.image_refresh);
		assertEquals(R.drawable.btn_add_device_unknown_refresh, shadowOf(wrongPassword.getBackground()).getCreatedFromResId());
		wrongPassword.performClick();
		Intent settings = shadowOf(home.activity).getNextStartedActivity();
		assertEquals(EditDeviceActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(DOOR, settings.getStringExtra("dev_uid"));

		home.waitForStatus(2, R.string.connstus_unknown_device);
		View unknown = home.row(2).findViewById(R.id.image_refresh);
		assertEquals(R.drawable.btn_add_device_unknow, shadowOf(unknown.getBackground()).getCreatedFromResId());
		unknown.performClick();
		assertNull(shadowOf(home.activity).getNextStartedActivity());

		home.waitForStatus(0, R.string.connstus_connected);
		assertEquals(View.GONE, home.row(0).findViewById(R.id.image_refresh).getVisibility());
		SimCamera garage = SimNetwork.get().camera(GARAGE);
		garage.setOnline(false);
		home.waitForStatus(0, R.string.connstus_disconnect);
		View lost = home.row(0).findViewById(R.id.image_refresh);
		assertEquals(R.drawable.btn_add_device_refresh, shadowOf(lost.getBackground()).getCreatedFromResId());
		garage.setOnline(true);
		lost.performClick();
		home.waitForStatus(0, R.string.connstus_connected);
	}

	@Test
	public void reorderIsKeptAcrossLaunchesWithEachPassword() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "4321", "Door");
		home.waitForStatus(1, R.string.connstus_connected);
		home.drag(0, 1);
		home.waitFor(() -> List.of("Door", "Garage").equals(HomeScreen.savedNames(home.activity)));
		home.close();

		home = HomeScreen.start();
		assertEquals("Door", home.name(0));
		assertEquals("Garage", home.name(1));
		home.waitForStatus(0, R.string.connstus_connected);
		home.waitForStatus(1, R.string.connstus_connected);
	}

	@Test
	public void removalAsksFirstWhenAPushServerFails() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		System.setProperty(ThreadTPNS.mDonameArray.get(1).domain, "http://127.0.0.1:1");

		home.row(0).findViewById(R.id.btn_more_set).performClick();
		Intent settings = shadowOf(home.activity).getNextStartedActivity();
		Intent delete = new Intent().putExtra("dev_uid", GARAGE).putExtra("dev_uuid", settings.getStringExtra("dev_uuid"));
		shadowOf(home.activity).receiveResult(settings, 1, delete);
		home.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Custom_OkCancle_Dialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(home.activity.getString(R.string.push_check), HomeScreen.text(ShadowDialog.getLatestDialog(), R.id.tvText));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertEquals(1, InitCamActivity.DeviceList.size());

		shadowOf(home.activity).receiveResult(settings, 1, delete);
		home.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Custom_OkCancle_Dialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertTrue(InitCamActivity.DeviceList.isEmpty());
		assertEquals(0, HomeScreen.count(home.activity, "device", null));
	}

	@Test
	public void ratingIsAskedOnlyWhenDue() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		home.waitForStatus(0, R.string.connstus_connected);
		// the app's start counted this launch and noted the first one
		assertEquals(1, (int) SPUtils.get(home.activity, "startUpTime", 0));
		assertTrue((long) SPUtils.get(home.activity, "isFirstTime", 0L) > 0);
		home.returnFromLiveView();
		assertFalse(asked());

		HomeScreen.makeRatingDue(home.activity);
		SPUtils.put(home.activity, "isNextAskMeTime", System.currentTimeMillis() - 24 * 3600 * 1000L);
		home.returnFromLiveView();
		assertFalse(asked());

		SPUtils.put(home.activity, "isNextAskMeTime", 0L);
		SPUtils.put(home.activity, "isDoNotAsk", true);
		home.returnFromLiveView();
		assertFalse(asked());

		SPUtils.put(home.activity, "isDoNotAsk", false);
		home.returnFromLiveView();
		assertTrue(asked());
	}

	private static boolean asked() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof Custom_GIF_Loading_Dialog)
				return true;
		return false;
	}
}
