/*
 * Drives the add-camera screens end to end under Robolectric against a simulated camera network.
 * Each test registers a camera in SimNetwork and walks from the launcher's + dialog to the add
 * screen by LAN search, QR code, a typed UID or the camera's hotspot. It then checks the saved
 * result with AddFlow.assertAdded. Screens are built from the intents their opener started, and no
 * screen gets its result back on its own, so every hand-back goes through AddFlow.back or
 * backHome. The before and after hooks reset SimNetwork, so each test sees only the cameras it
 * adds.
 */
package com.tutk.P2PCam264.DELUX;

import static com.tutk.P2PCam264.DELUX.AddFlow.click;
import static com.tutk.P2PCam264.DELUX.AddFlow.fillAndCheck;
import static com.tutk.P2PCam264.DELUX.AddFlow.text;
import static com.tutk.P2PCam264.DELUX.AddFlow.type;
import static com.tutk.P2PCam264.DELUX.AddFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import addition.TUTK.AddDeviceActivity;
import addition.TUTK.ForciblePwdChangingActivity;
import addition.TUTK.qr_codeActivity;

import com.tutk.P2PCam264.MyCamera;

import com.upCam.Connect.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import simcam.SimCamera;
import simcam.SimNetwork;

/** Adding a camera from the launcher's + button, each way the add dialog offers. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
	/**
	 * The UID most tests register. It differs from the one the duplicate test preloads, so only
	 * that test's typed UID clashes with a saved camera.
	 */
	static final String UID = "SIMCAM00000000000011";

	HomeScreen home;
	AddFlow flow;

	@Before
	public void start() throws Exception {
		// The property is cleared before the reset, so a setting left from elsewhere in the run is
		// not in force when the network is rebuilt.
		System.clearProperty(SimNetwork.SETTING);
		SimNetwork.reset();
		home = HomeScreen.start();
		flow = new AddFlow(home);
	}

	@After
	public void close() {
		// The flow's screens are destroyed before the launcher that opened them.
		flow.close();
		home.close();
		SimNetwork.reset();
	}

	/**
	 * Kept as a field because backHome later needs the search screen as the opener of the add
	 * screen. It is set by addFromLanSearch and by the hotspot test.
	 */
	LanSerchActivity lan;

	/**
	 * Opens the LAN search from the + dialog and clicks its one row, then returns the add screen
	 * that the click started. The wait below needs exactly one row, so a second camera visible to
	 * the search makes it time out.
	 */
	AddDeviceActivity addFromLanSearch() {
		flow.plus(R.id.btn_lanserch);
		lan = flow.open(home.activity, LanSerchActivity.class);
		ListView list = lan.findViewById(R.id.lstSearch);
		// The search answers asynchronously, so the count is polled while the main looper runs
		// instead of being read once.
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		return flow.open(lan, AddDeviceActivity.class);
	}

	@Test
	public void lanSearchFindsTheCameraAndAddsIt() {
		SimNetwork.get().add(UID, "1234");
		AddDeviceActivity add = addFromLanSearch();
		// The UID field is filled from the chosen search row, not typed.
		assertEquals(UID, text(add, R.id.edtUID));
		fillAndCheck(add, "1234", "Garage");
		// The add screen's result goes to the search screen, then the search screen's result goes
		// to the launcher, which is what saves and connects the camera.
		flow.backHome(add, lan);
		flow.assertAdded(UID, "1234", "Garage");
	}

	@Test
	public void qrCodeOfAUidAddsTheCamera() throws Exception {
		// openQrCode grants the camera permission, and scan feeds the code as a preview frame, so
		// no real camera is needed.
		SimNetwork.get().add(UID, "1234");
		qr_codeActivity qr = flow.openQrCode();
		AddFlow.scan(qr, UID);

		AddDeviceActivity add = flow.open(qr, AddDeviceActivity.class);
		assertEquals(UID, text(add, R.id.edtUID));
		fillAndCheck(add, "1234", "Door");
		flow.backHome(add, qr);
		flow.assertAdded(UID, "1234", "Door");
	}

	@Test
	public void aTypedUidIsAddedAndADuplicateOrAnEmptyFieldRefused() throws Exception {
		// This test needs a launcher that already holds a camera, so the one from the before hook
		// is closed and a new launcher and flow are built around it.
		home.close();
		home = HomeScreen.start("SIMCAM00000000000001", "1234", "Garage");
		flow = new AddFlow(home);
		SimNetwork.get().add(UID, "1234");
		flow.plus(R.id.btn_lanserch);
		LanSerchActivity lan = flow.open(home.activity, LanSerchActivity.class);
		click(lan, R.id.btnManual);
		AddDeviceActivity add = flow.open(lan, AddDeviceActivity.class);

		// This is the saved camera's UID in lower case. The duplicate message that follows shows
		// the check does not depend on letter case.
		type(add, R.id.edtUID, "simcam00000000000001");
		fillAndCheck(add, "1234", "Hall");
		assertEquals(add.getString(R.string.tips_add_camera_duplicated), text(add, R.id.tvErr));
		type(add, R.id.edtUID, UID);
		// With a valid new UID, the checks run one field at a time: an empty name gives the name
		// message, and an empty code gives the security-code message. Each fillAndCheck rewrites
		// both fields, so only one is empty per attempt.
		fillAndCheck(add, "1234", "");
		assertEquals(add.getString(R.string.tips_camera_name), text(add, R.id.tvErr));
		fillAndCheck(add, "", "Hall");
		assertEquals(add.getString(R.string.tips_dev_security_code), text(add, R.id.tvErr));

		fillAndCheck(add, "1234", "Hall");
		flow.backHome(add, lan);
		flow.assertAdded(UID, "1234", "Hall");
	}

	@Test
	public void aWrongPasswordIsReported() {
		SimNetwork.get().add(UID, "1234");
		AddDeviceActivity add = addFromLanSearch();
		// The camera refuses "4321", so a wrong-password toast appears and the add screen stays
		// open.
		fillAndCheck(add, "4321", "Garage");
		waitFor(() -> add.getString(R.string.connstus_wrong_password).equals(ShadowToast.getTextOfLatestToast()));
		org.junit.Assert.assertFalse(add.isFinishing());
	}

	@Test
	public void theDefaultPasswordMustBeChangedFirst() {
		// A camera whose password is "admin" makes the add screen start the forced password change
		// after the check, instead of adding the camera at once.
		SimCamera camera = SimNetwork.get().add(UID, "admin");
		AddDeviceActivity add = addFromLanSearch();
		fillAndCheck(add, "admin", "Garage");
		ForciblePwdChangingActivity change = flow.open(add, ForciblePwdChangingActivity.class);
		type(change, R.id.edtNewPwd, "Cam2024");
		type(change, R.id.edtConfirmPwd, "Cam2024");
		shadowOf(change).setCurrentFocus(change.findViewById(R.id.edtConfirmPwd));
		click(change, R.id.bar_right_imgBtn);
		// The new password reaches the simulated camera asynchronously, so it is polled on the
		// camera itself.
		waitFor(() -> "Cam2024".equals(camera.password()));
		// The change screen's result goes back to the add screen first. assertAdded then expects
		// the new password saved, not the "admin" that was typed.
		flow.back(change, add);
		flow.backHome(add, lan);
		flow.assertAdded(UID, "Cam2024", "Garage");
	}

	@Test
	public void aCameraOnItsHotspotIsToldTheHomeNetworkAndAdded() {
		// The phone is on HomeNet, and a scan finds two WPA2 networks: the home network and the
		// camera's hotspot.
		AddFlow.wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP][ESS]", "CAM_AP", "[WPA2-PSK-CCMP][ESS]");
		SimCamera camera = SimNetwork.get().add(UID, "1234");
		// With lan false, LAN searches do not find the camera, so the add flow must go through its
		// hotspot.
		camera.lan = false;
		flow.plus(R.id.btn_lanserch);
		lan = flow.open(home.activity, LanSerchActivity.class);
		click(lan, R.id.btnManual);
		AddDeviceActivity add = flow.open(lan, AddDeviceActivity.class);
		// The wireless switch shows the hotspot fields. Clicking the SSID field opens the network
		// picker.
		click(add, R.id.btnWireless);
		click(add, R.id.edtAPSSID);
		SelectAPActivity select = flow.open(add, SelectAPActivity.class);
		ListView networks = select.findViewById(R.id.lstNickname);
		waitFor(() -> networks.getAdapter().getCount() == 2);
		// Row 1 is picked, and the assert below shows it is CAM_AP, the second scanned network.
		networks.performItemClick(null, 1, 1);
		flow.back(select, add);
		assertEquals("CAM_AP", text(add, R.id.edtAPSSID));
		type(add, R.id.edtAPPWD, "appass");
		type(add, R.id.edtWifiPWD, "homepass");
		type(add, R.id.edtUIDPWD, "1234");
		type(add, R.id.edtNickName, "Porch");
		// Confirming makes the add screen switch the phone to the camera's hotspot. joinRequested
		// below completes that join and returns the configuration, whose preSharedKey holds the
		// passphrase in quotes, as WifiConfiguration stores it.
		click(add, R.id.bar_right_imgBtn);

		// the phone is on the camera's hotspot now; a LAN search that finds no camera ends with a message
		assertEquals("\"appass\"", AddFlow.joinRequested().preSharedKey);
		// The app learns it is on the new network from a connectivity broadcast, so one is built
		// here with a connected Wi-Fi NetworkInfo and sent by hand.
		Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(connected);
		home.waitFor(() -> add.getString(R.string.tips_please_check_dev).equals(ShadowToast.getTextOfLatestToast()));
		// After the failed search, the progress dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// tried again, the search finds it
		click(add, R.id.bar_right_imgBtn);
		// lan is turned on after the second press but before the broadcast, so the search that the
		// broadcast starts finds the camera.
		camera.lan = true;
		RuntimeEnvironment.getApplication().sendBroadcast(connected);
		// Once found, the camera is sent the home network's name and password.
		waitFor(() -> "HomeNet".equals(camera.wifiSsid));
		assertEquals("homepass", camera.wifiPassword);
		assertEquals(3, camera.wifiEnc);
		// The phone is put back on HomeNet before the camera is checked on the home grid.
		AddFlow.join("HomeNet");
		flow.backHome(add, lan);
		flow.assertAdded(UID, "1234", "Porch");
	}

	@Test
	public void passwordRules() {
		// no camera from the add screen: the same message as for one not connected
		AddDeviceActivity.mCamera = null;
		// The change screen reads AddDeviceActivity.mCamera, a static field. When it is null,
		// confirming shows the same session-failure alert as an unconnected camera.
		ForciblePwdChangingActivity none = Robolectric.buildActivity(ForciblePwdChangingActivity.class).setup().get();
		click(none, R.id.bar_right_imgBtn);
		assertEquals(none.getString(R.string.tips_failed_create_session), text(ShadowDialog.getLatestDialog(), R.id.tvText));
		SimNetwork.get().add(UID, "admin");
		// A camera that is created but not yet connected, so the first table row fails on the
		// session, not on its password.
		AddDeviceActivity.mCamera = new MyCamera("Garage", UID, "admin", "admin");
		ForciblePwdChangingActivity change = Robolectric.buildActivity(ForciblePwdChangingActivity.class,
				new Intent().putExtra("dev_uid", UID).putExtra("view_pwd", "admin")).setup().get();
		// Each row holds the new password, its confirmation and the expected string resource name.
		// "abc123" is otherwise acceptable, and the last row reuses it to reach the mismatch
		// check.
		String[][] refused = {{"abc123", "abc123", "tips_failed_create_session"}, {"ab1/c", "ab1/c", "password_cannot_contain"},
				{"12 ab", "12 ab", "password_cannot_contain"}, {"ab1", "ab1", "password_must_length"}, {"abcdef", "abcdef", "password_must_contain"},
				{"abc123", "abc124", "tips_new_passwords_do_not_match"}};
		for (String[] c : refused) {
			type(change, R.id.edtNewPwd, c[0]);
			type(change, R.id.edtConfirmPwd, c[1]);
			click(change, R.id.bar_right_imgBtn);
			// Messages are named in the table and resolved at run time. An unknown name gives id
			// 0, and then getString throws.
			int id = change.getResources().getIdentifier(c[2], "string", change.getPackageName());
			assertEquals(c[0], change.getString(id), text(ShadowDialog.getLatestDialog(), R.id.tvText));
			// A refused password leaves no progress mask covering the screen.
			assertEquals(View.GONE, change.findViewById(R.id.layoutMask).getVisibility());
			// After the first row's session failure, the camera is connected once, and every later
			// row is checked against a live session.
			if (!AddDeviceActivity.mCamera.isSessionConnected()) {
				AddDeviceActivity.mCamera.connect(UID);
				waitFor(AddDeviceActivity.mCamera::isSessionConnected);
			}
		}
		// mCamera is static and outlives the test, so its session is closed here.
		AddDeviceActivity.mCamera.disconnect();
	}

	@Test
	public void theNetworkListIsDrawnWithNoNetworkNamed() {
		AddFlow.wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP][ESS]");
		SelectAPActivity select = Robolectric.buildActivity(SelectAPActivity.class).setup().get();
		ListView networks = select.findViewById(R.id.lstNickname);
		waitFor(() -> networks.getAdapter().getCount() == 1);
		// A row view is built straight from the adapter to read the hidden state of its right-hand
		// image for the only network listed.
		View row = networks.getAdapter().getView(0, null, networks);
		assertEquals(View.GONE, row.findViewById(R.id.imgRight).getVisibility());
	}

	@Test
	public void scanResultIsTheUidThenTheHotspotAndItsPassword() {
		// The scan text carries the UID, with a dash suffix, then the hotspot name and password
		// after slashes. The asserts show the UID is taken up to the dash.
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class,
				new Intent().putExtra("SCAN_RESULT", "uid:SIMCAM00000000000011-x/CAM_AP/appw")).setup().get();
		assertEquals(UID, text(add, R.id.edtUID));
		assertEquals("CAM_AP", text(add, R.id.edtAPSSID));
		assertEquals("appw", text(add, R.id.edtAPPWD));
		// A scan that names a hotspot hides the mode switch and shows the wireless form directly.
		assertEquals(View.GONE, add.findViewById(R.id.layoutSwitch).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.ll_wireless).getVisibility());
	}
}
