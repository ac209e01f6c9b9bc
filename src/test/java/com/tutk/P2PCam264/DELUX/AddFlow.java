/*
 * Replays the app's add-camera navigation by hand for tests. open takes the intent a screen
 * started for a result, builds and resumes that activity, and records its controller, the intent
 * and the opener at the same index of three parallel lists. back later finds that index to give
 * the finished screen's result to its opener with the original intent. Static helpers click and
 * read views, run the main looper until a condition holds, and fake the phone's Wi-Fi scan and
 * connection through the WifiManager shadow. close destroys every screen the flow opened.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.hardware.Camera;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import addition.TUTK.AddDeviceActivity;
import addition.TUTK.qr_codeActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.upCam.Connect.R;

import general.DatabaseManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import push.TPNSManager;

/** Test helper: the add-camera screens opened one from another as the app opens them, and the phone's Wi-Fi. */
class AddFlow {
	private final HomeScreen home;
	/**
	 * Index-matched with startedBy and openers; entry i of all three describes the same opened
	 * screen.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	AddFlow(HomeScreen home) {
		this.home = home;
	}

	/** + then one of the add dialog's buttons. */
	void plus(int button) {
		click(home.activity, R.id.btn_plus);
		// The + button shows the add dialog; the latest dialog is that one, and the wanted button
		// is clicked on it.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	qr_codeActivity openQrCode() {
		// Granted before the dialog so the QR screen opens its camera instead of asking for
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		plus(R.id.btn_QRCode);
		return open(home.activity, qr_codeActivity.class);
	}

	/** The phone's camera shows the QR code of text to the QR screen. */
	static void scan(qr_codeActivity qr, String text) throws Exception {
		// The screen's private camera field is read by reflection, and its preview size sets the
		// frame to draw.
		Camera camera = ReflectionHelpers.getField(qr, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is width×height luminance bytes followed by half as many chroma bytes: a
		// 640×480 preview gives 307200 + 153600 = 460800 bytes. Filling with 128 keeps the chroma
		// neutral, and the loop then writes luminance: 0 for a dark module, 255 for a light one.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		// The shadow hands the frame to the preview callback as the device camera would.
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** The found camera's security code and name typed, and the check button pressed. */
	static void fillAndCheck(AddDeviceActivity add, String pwd, String name) {
		type(add, R.id.edtSecurityCode, pwd);
		type(add, R.id.edtNickName, name);
		click(add, R.id.bar_right_imgBtn);
	}

	/** The camera is in the database, connected on the home grid, and mapped on the push server. */
	void assertAdded(String uid, String pwd, String name) {
		Cursor c = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT dev_nickname, view_pwd FROM device WHERE dev_uid = ?", new String[] {uid});
		assertTrue(c.moveToFirst());
		assertEquals(name, c.getString(0));
		assertEquals(pwd, c.getString(1));
		c.close();
		// A newly added camera is appended, so it is checked at the last position of CameraList.
		int position = InitCamActivity.CameraList.size() - 1;
		assertEquals(uid, InitCamActivity.CameraList.get(position).getUID());
		home.waitForStatus(position, R.string.connstus_connected);
		// The push mapping is made asynchronously, so it is polled on the simulated server.
		String udid = TPNSManager.getUDID(RuntimeEnvironment.getApplication());
		waitFor(() -> HomeScreen.pushA.mappings(udid).containsKey(uid));
	}

	/** The add screen's result handed back through the screens that opened it, to the launcher. */
	void backHome(Activity... screens) {
		// Each screen's result goes to the next screen in the array, and the last one's goes to
		// the launcher. For example, backHome(add, lan) gives add→lan, then lan→home.
		for (int i = 0; i < screens.length; i++)
			back(screens[i], i + 1 < screens.length ? screens[i + 1] : home.activity);
	}
	private final List<Intent> startedBy = new ArrayList<>();
	private final List<Activity> openers = new ArrayList<>();

	/** The screen that from starts for a result (waited for), created and resumed. */
	<T extends Activity> T open(Activity from, Class<T> type) {
		// The next screen may be started only after asynchronous work, so the start is polled with
		// peek and consumed only once it is there.
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Fails the test if the opener started some other screen.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// setup creates, starts and resumes the activity with the intent it was started with.
		ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
		opened.add(controller);
		startedBy.add(started.intent);
		openers.add(from);
		return controller.get();
	}

	/** The screen that opened this one. */
	Activity openedBefore(Activity activity) {
		// The index of the screen's controller picks its opener. A screen not opened through open
		// gives -1, and get throws.
		return openers.get(opened.indexOf(controller(activity)));
	}

	/**
	 * Matched by identity. Returns null for a screen this flow did not build, such as the
	 * launcher.
	 */
	ActivityController<? extends Activity> controller(Activity activity) {
		for (ActivityController<? extends Activity> c : opened)
			if (c.get() == activity)
				return c;
		return null;
	}

	/** Waits until screen has finished and hands its result to from, the screen that opened it. */
	void back(Activity screen, Activity from) {
		// Waits for the screen to finish itself. The result code and intent are read only after
		// that, so they are the final ones.
		waitFor(screen::isFinishing);
		int i = opened.indexOf(controller(screen));
		ShadowActivity shadow = shadowOf(screen);
		// The intent the screen was started with is passed back so Robolectric can match it to the
		// opener's request code and call onActivityResult.
		shadowOf(from).receiveResult(startedBy.get(i), shadow.getResultCode(), shadow.getResultIntent());
		// idle(0) runs the work onActivityResult posted without moving the looper clock.
		idle(0);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the tasks the click posted so their effects are visible to the next line.
		idle(0);
	}

	/**
	 * No looper idling here: text watchers run inside setText, but work they post waits for the
	 * next click or wait.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper (up to a minute of its time) until condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// 400 rounds of 150 ms give 60 s of looper time. The 20 ms real sleep each round lets the
		// simulated camera's background threads make progress.
		for (int i = 0; i < 400; i++) {
			idle(150);
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The phone's Wi-Fi: the networks a scan finds (ssid, capabilities, ...) and the one it is on. */
	static void wifi(String current, String... networks) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		List<ScanResult> results = new ArrayList<>();
		// Arguments come in pairs of SSID then capabilities. For example, wifi("HomeNet",
		// "HomeNet", caps, "CAM_AP", caps) gives two results whose BSSIDs end in 0 and 1. An odd
		// count throws on the missing capabilities.
		for (int i = 0; i < networks.length; i += 2) {
			ScanResult result = new ScanResult();
			result.SSID = networks[i];
			result.BSSID = "02:00:00:00:00:0" + i / 2;
			result.capabilities = networks[i + 1];
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
		join(current);
	}

	/** The phone joins the network the app last switched to (its configuration returned). */
	static WifiConfiguration joinRequested() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		// The shadow records the last network id the app enabled, as the first element of a pair.
		int id = shadowOf(wifi).getLastEnabledNetwork().first;
		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			if (config.networkId == id) {
				// Configured SSIDs are stored in quotes, so the quotes are stripped before the
				// phone joins by name.
				join(config.SSID.replace("\"", ""));
				return config;
			}
		}
		throw new AssertionError("no network enabled");
	}

	static void join(String ssid) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		// Only the SSID changes between joins. The network id is always 1.
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setNetworkId(1).build());
	}

	void close() {
		// Screens the app already let be destroyed are skipped; the rest are paused, stopped and
		// destroyed.
		for (ActivityController<? extends Activity> c : opened)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
	}
}
