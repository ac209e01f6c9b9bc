/*
 * Checks a camera's settings screens against one simulated camera, GARAGE with password "abc12",
 * registered fresh before each test. Each test starts the home screen with that camera and opens
 * EditDeviceActivity from row 0, pausing and stopping the home screen as leaving it would.
 * Sub-screens are built from the intents they start, and results are handed back by hand with
 * returnResult before the home screen is restarted. Assertions read the simulated camera, the
 * device table, the static InitCamActivity lists and the simulated push servers on HomeScreen.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.Kalay.settings.HotShareActivity;
import com.tutk.Kalay.settings.SecurityPasswordActivity;
import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.setNotiInterval;
import com.upCam.Connect.R;

import general.DatabaseManager;
import general.ThreadTPNS;
import push.TPNSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import simcam.SimCamera;
import simcam.SimNetwork;

/** A camera's settings, each job opened from the camera's row on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	static final String GARAGE = "SIMCAM00000000000001";

	private HomeScreen home;
	private SimCamera garage;

	@Before
	public void camera() {
		SimNetwork.reset();
		// The camera's password matches the one each test saves on the home screen, so the row
		// connects.
		garage = SimNetwork.get().add(GARAGE, "abc12");
	}

	@After
	public void close() {
		// home is null only when a test failed before starting it.
		if (home != null)
			home.close();
		SimNetwork.reset();
	}

	/** The screen that from started last, made with the intent it was started with. */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		// getNextStartedActivity consumes the intent and does not wait, so the screen must have
		// been started by the click itself. If none was started, getComponent throws on null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The finished screen's result handed to the one that started it. */
	private static void returnResult(Activity from, Activity screen) {
		// The screen must already have finished. Its own intent is passed so the opener's matching
		// request gets the result.
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The settings of the first row, opened by its settings button (or, with refresh, by its refresh icon). */
	private EditDeviceActivity settings(int button) {
		home.row(0).findViewById(button).performClick();
		// The launcher is paused and stopped here and restarted in backHome, so its onRestart and
		// onResume paths run as they do on return.
		home.controller.pause().stop();
		return open(home.activity, EditDeviceActivity.class);
	}

	private void backHome(Activity edit) {
		returnResult(home.activity, edit);
		home.controller.restart().resume();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String alert() {
		return HomeScreen.text(ShadowDialog.getLatestDialog(), R.id.tvText);
	}

	private String savedPassword() {
		// Both the database helper and the cursor are closed by try-with-resources. moveToFirst is
		// not checked, so a missing row throws on getString.
		try (DatabaseManager db = new DatabaseManager(home.activity); Cursor c = db.getReadableDatabase().query("device", new String[] { "view_pwd" },
				"dev_uid = ?", new String[] { GARAGE }, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	@Test
	public void renameShowsOnTheGridAndAfterRestart() throws Exception {
		home = HomeScreen.start(GARAGE, "abc12", "Garage");
		EditDeviceActivity edit = settings(R.id.btn_more_set);
		// A single space counts as no name, and the save is refused with the name alert.
		type(edit, R.id.edtNickName, " ");
		edit.findViewById(R.id.bar_right_imgBtn).performClick();
		assertEquals(edit.getString(R.string.tips_camera_name), alert());

		type(edit, R.id.edtNickName, "Porch");
		edit.findViewById(R.id.bar_right_imgBtn).performClick();
		backHome(edit);

		home.waitFor(() -> "Porch".equals(home.name(0)));
		// A new launcher reads the name back from the database, so the rename has been saved, not
		// only drawn.
		home.close();
		home = HomeScreen.start();
		home.waitFor(() -> "Porch".equals(home.name(0)));
	}

	@Test
	public void viewPasswordChangeReconnectsWithIt() throws Exception {
		home = HomeScreen.start(GARAGE, "abc12", "Garage");
		home.waitForStatus(0, R.string.connstus_connected);

		EditDeviceActivity edit = settings(R.id.btn_more_set);
		// A wrong code is still saved as typed. The row reconnects with it and shows the
		// wrong-password status.
		type(edit, R.id.edtSecurityCode, "wrong1");
		edit.findViewById(R.id.bar_right_imgBtn).performClick();
		backHome(edit);
		home.waitForStatus(0, R.string.connstus_wrong_password);
		assertEquals("wrong1", savedPassword());

		// The refresh icon opens the same settings screen, where the right code is saved again and
		// the row reconnects.
		edit = settings(R.id.image_refresh);
		type(edit, R.id.edtSecurityCode, "abc12");
		edit.findViewById(R.id.bar_right_imgBtn).performClick();
		backHome(edit);
		home.waitForStatus(0, R.string.connstus_connected);
		assertEquals("abc12", savedPassword());
	}

	@Test
	public void devicePasswordChangesTheCameraAndTheSavedPassword() throws Exception {
		home = HomeScreen.start(GARAGE, "abc12", "Garage");
		EditDeviceActivity edit = settings(R.id.btn_more_set);
		edit.findViewById(R.id.btnSecurityPwd).performClick();
		SecurityPasswordActivity security = open(edit, SecurityPasswordActivity.class);
		type(security, R.id.edtOldPwd, "abc12");
		type(security, R.id.edtNewPwd, "xyz789");
		type(security, R.id.edtConfirmPwd, "xyz789");
		security.findViewById(R.id.bar_right_btn).performClick();
		returnResult(edit, security);
		// The new password reaches the simulated camera asynchronously, so it is polled there.
		home.waitFor(() -> "xyz789".equals(garage.password()));

		// Leaving the settings after the change must leave the new password in the launcher's
		// DeviceList and in the database, and the row must reconnect with it.
		edit.onBackPressed();
		backHome(edit);
		home.waitForStatus(0, R.string.connstus_connected);
		assertEquals("xyz789", InitCamActivity.DeviceList.get(0).View_Password);
		assertEquals("xyz789", savedPassword());
	}

	@Test
	public void devicePasswordRules() throws Exception {
		home = HomeScreen.start(GARAGE, "abc12", "Garage");
		EditDeviceActivity edit = settings(R.id.btn_more_set);
		edit.findViewById(R.id.btnSecurityPwd).performClick();
		SecurityPasswordActivity security = open(edit, SecurityPasswordActivity.class);
		// Each row holds the old password, the new password, the confirmation and the expected
		// message. Four and sixteen characters are refused; a new password equal to the old one in
		// another letter case is refused; a space or slash is refused; and both letters and digits
		// are required.
		String[][] cases = {
				{ "abc12", "abcd", "abcd", "password_must_length" },
				{ "abc12", "abcdefghij123456", "abcdefghij123456", "password_must_length" },
				{ "abc13", "xyz789", "xyz789", "tips_old_password_is_wrong" },
				{ "abc12", "xyz789", "xyz788", "tips_new_passwords_do_not_match" },
				{ "abc12", "ABC12", "ABC12", "tips_old_password_is_sametonewpwd" },
				{ "abc12", "xy1 z9", "xy1 z9", "password_cannot_contain" },
				{ "abc12", "ab1/x", "ab1/x", "password_cannot_contain" },
				{ "abc12", "abcdef", "abcdef", "password_must_contain" },
				{ "abc12", "123456", "123456", "password_must_contain" } };
		for (String[] c : cases) {
			type(security, R.id.edtOldPwd, c[0]);
			type(security, R.id.edtNewPwd, c[1]);
			type(security, R.id.edtConfirmPwd, c[2]);
			security.findViewById(R.id.bar_right_btn).performClick();
			int text = security.getResources().getIdentifier(c[3], "string", security.getPackageName());
			// The new password is the assertion message, so a failure names the row.
			assertEquals(c[1], security.getString(text), alert());
		}
		assertFalse(security.isFinishing());
		// Remaining posted work is run first, so a password command sent late would still be
		// caught by the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(garage.lastReceived(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ));
		assertEquals("abc12", garage.password());
	}

	@Test
	public void pushIntervalMapsAndOffUnmaps() throws Exception {
		home = HomeScreen.start(GARAGE, "abc12", "Garage");
		String udid = TPNSManager.getUDID(home.activity);
		EditDeviceActivity edit = settings(R.id.btn_more_set);
		edit.findViewById(R.id.btnNotiInterval).performClick();
		// The interval screen is started without a result, and its controller is kept so the test
		// can destroy it later.
		ActivityController<setNotiInterval> screen = Robolectric.buildActivity(setNotiInterval.class, shadowOf(edit).getNextStartedActivity()).setup();
		setNotiInterval noti = screen.get();
		Spinner interval = noti.findViewById(R.id.spNotiInterval);

		// Each selection maps or unmaps the camera on the push server, and the asserts pair them:
		// index 3 maps 300, index 2 maps 180, and index 6 unmaps. The chosen index is kept in the
		// "Interval" preferences under the camera's UID.
		interval.setSelection(3);
		home.waitFor(() -> Integer.valueOf(300).equals(HomeScreen.pushA.mappings(udid).get(GARAGE)));
		interval.setSelection(6);
		home.waitFor(() -> !HomeScreen.pushA.mappings(udid).containsKey(GARAGE));
		assertEquals(6, noti.getSharedPreferences("Interval", 0).getInt(GARAGE, 0));

		// a closed screen hears no later push-server reply: the row's delete shows no dialog of it
		interval.setSelection(2);
		// A mapping is left pending from this screen before it is destroyed, so a reply can arrive
		// after it is closed.
		home.waitFor(() -> Integer.valueOf(180).equals(HomeScreen.pushA.mappings(udid).get(GARAGE)));
		screen.pause().stop().destroy();
		edit.finish();
		backHome(edit);
		home.row(0).findViewById(R.id.btn_more_delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btnOK).performClick();
		home.waitFor(() -> !HomeScreen.pushA.mappings(udid).containsKey(GARAGE));
		// Real time passes and the looper runs, so a late reply would show a dialog. The same
		// confirm dialog still being the latest proves none appeared.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(confirm, ShadowDialog.getLatestDialog());
	}

	@Test
	public void hotspotShareSendsTheHotspotToTheCamera() throws Exception {
		home = HomeScreen.start(GARAGE, "abc12", "Garage");
		WifiManager wifi = (WifiManager) home.activity.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration hotspot = new WifiConfiguration();
		hotspot.SSID = "PhoneAP";
		// The phone's hotspot configuration is set here, so the share screen can prefill its name
		// from it.
		wifi.setWifiApConfiguration(hotspot);
		EditDeviceActivity edit = settings(R.id.btn_more_set);
		edit.findViewById(R.id.btnHotShare).performClick();
		HotShareActivity share = open(edit, HotShareActivity.class);
		assertEquals("PhoneAP", ((EditText) share.findViewById(R.id.edtHotName)).getText().toString());
		type(share, R.id.edtHotName, "Phone AP 2");
		type(share, R.id.edtHotPWD, "hotpass1");
		share.findViewById(R.id.btn_enter).performClick();

		home.waitFor(() -> "Phone AP 2".equals(garage.wifiSsid));
		assertEquals("hotpass1", garage.wifiPassword);
		// After sending, the share screen closes itself.
		assertTrue(share.isFinishing());

		// the hotspot's configuration unread: the name typed is sent
		wifi.setWifiApConfiguration(null);
		// With no hotspot configuration to read, the name field starts empty, and whatever is
		// typed is sent.
		edit.findViewById(R.id.btnHotShare).performClick();
		share = open(edit, HotShareActivity.class);
		type(share, R.id.edtHotName, "PhoneAP");
		share.findViewById(R.id.btn_enter).performClick();
		home.waitFor(() -> "PhoneAP".equals(garage.wifiSsid));
		// opened for no camera in the list: the screen closes
		assertTrue(Robolectric.buildActivity(HotShareActivity.class, new Intent().putExtra("dev_uuid", "none").putExtra("dev_uid", GARAGE)).setup().get().isFinishing());
	}

	@Test
	public void deleteRemovesTheCameraThroughThePushUnmapping() throws Exception {
		home = HomeScreen.start(GARAGE, "abc12", "Garage");
		String udid = TPNSManager.getUDID(home.activity);
		// The mapping on the second push server is made directly before the delete, so the
		// delete's unmapping there can be checked.
		new ThreadTPNS(home.activity, GARAGE, 2).start();
		home.waitFor(() -> HomeScreen.pushB.mappings(udid).containsKey(GARAGE));
		EditDeviceActivity edit = settings(R.id.btn_more_set);
		edit.findViewById(R.id.btnDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		backHome(edit);

		home.waitFor(() -> InitCamActivity.DeviceList.isEmpty());
		assertFalse(HomeScreen.pushB.mappings(udid).containsKey(GARAGE));
		// A null UID counts every row of the device table, so the camera's row is gone.
		assertEquals(0, HomeScreen.count(home.activity, "device", null));
	}
}
