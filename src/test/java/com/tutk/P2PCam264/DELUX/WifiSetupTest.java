/*
 * Runs the add-camera flows that start from the launcher's + button against a simulated camera
 * network: the smart Wi-Fi broadcast, the QR-code check that moves a camera off its own hotspot,
 * and adding by NFC tag. Each test starts from a reset SimNetwork, a fixed set of visible Wi-Fi
 * networks and a fresh home screen. It then walks from screen to screen through AddFlow, whose
 * open calls take the screen that should have launched the next one. Most tests end by backing out
 * to the launcher and checking the saved device. The NFC tests build a Tag whose system service is
 * a reflection proxy, so the app reads NDEF data from a Bundle and its write lands in the caller's
 * array.
 */
package com.tutk.P2PCam264.DELUX;

import static com.tutk.P2PCam264.DELUX.AddFlow.click;
import static com.tutk.P2PCam264.DELUX.AddFlow.fillAndCheck;
import static com.tutk.P2PCam264.DELUX.AddFlow.text;
import static com.tutk.P2PCam264.DELUX.AddFlow.type;
import static com.tutk.P2PCam264.DELUX.AddFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.widget.ListView;

import addition.TUTK.AddDeviceActivity;
import addition.TUTK.AddDeviceCheckActivity;
import addition.TUTK.qr_codeActivity;

import com.tutk.Kalay.NFC.NFCAddDeviceActivity;
import com.tutk.Kalay.NFC.NFCConnectActivity;
import com.upCam.Connect.R;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import simcam.SimCamera;
import simcam.SimNetwork;

/** Smart Wi-Fi setup, the easy Wi-Fi check and the NFC add, from the launcher's + button. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
	/**
	 * Twenty ASCII characters; the tag-writing test reads exactly 20 bytes of it back, starting at
	 * offset 13 of a record.
	 */
	static final String UID = "SIMCAM00000000000021";

	HomeScreen home;
	AddFlow flow;

	@Before
	public void start() throws Exception {
		// Cleared ahead of reset so that the network built for each test does not depend on a
		// property left set in this JVM.
		System.clearProperty(SimNetwork.SETTING);
		SimNetwork.reset();
		// The Wi-Fi state the app sees: the smart screen shows HomeNet from it as the current
		// network, and CAM_AP is the camera hotspot that the QR test joins first.
		AddFlow.wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP][ESS]", "CAM_AP", "[WPA2-PSK-CCMP][ESS]");
		home = HomeScreen.start();
		flow = new AddFlow(home);
	}

	@After
	public void close() {
		// The flow's screens close before the home screen they were opened from, and the network
		// is reset last so that no camera carries into the next test.
		flow.close();
		home.close();
		SimNetwork.reset();
	}

	/** The smart Wi-Fi screen's broadcast of the home network's password, run to its end. */
	static void broadcast(WiFiSmartSettingActivity smart, String password) {
		type(smart, R.id.edtWifiPWD, password);
		click(smart, R.id.btn_refresh);
	}

	@Test
	public void smartWifiPutsTheCameraOnTheHomeNetworkAndAddsIt() throws Exception {
		SimCamera camera = SimNetwork.get().add(UID, "1234");
		// Only a camera off the LAN is picked up by the broadcast; a camera already on the LAN is
		// passed over and its Wi-Fi fields stay unset.
		camera.lan = false;
		flow.plus(R.id.btn_wifiset);
		WiFiSmartSettingActivity smart = flow.open(home.activity, WiFiSmartSettingActivity.class);
		assertEquals("HomeNet", text(smart, R.id.tvSSID));
		broadcast(smart, "homepass");
		assertEquals("homepass", camera.wifiPassword);
		// the minute of progress: each interrupted tick ends at once
		Thread ticks = ReflectionHelpers.getField(smart, "connectThread");
		// One interrupt ends only the tick in progress, so the loop keeps interrupting until the
		// thread has run out, and the 1 ms sleep lets it reach its next tick; otherwise the test
		// would sit through the whole minute.
		while (ticks.isAlive()) {
			ticks.interrupt();
			Thread.sleep(1);
		}

		LanSerchActivity lan = flow.open(smart, LanSerchActivity.class);
		ListView list = lan.findViewById(R.id.lstSearch);
		// The search answers asynchronously, so the test waits until exactly the one simulated
		// camera is listed before tapping row 0.
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		AddDeviceActivity add = flow.open(lan, AddDeviceActivity.class);
		fillAndCheck(add, "1234", "Yard");
		flow.backHome(add, lan, smart);
		flow.assertAdded(UID, "1234", "Yard");
	}

	@Test
	public void authModeCodesFollowTheNetworksCapabilities() {
		// Each capability string pairs by index with the code at the same index below, and the
		// string is also the assertion message, so a failure names the network type; for example,
		// [WPA2-PSK-TKIP][ESS] must come out as 10.
		String[] caps = {"[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][ESS]", "[WPA2-PSK-CCMP][ESS]", "[WPA2-PSK-TKIP][ESS]",
				"[WPA-PSK-CCMP][ESS]", "[WPA2-EAP-CCMP][ESS]", "[WEP][ESS]", "[ESS]"};
		int[] codes = {14, 9, 10, 6, 4, 1, 0};
		for (int i = 0; i < caps.length; i++) {
			AddFlow.wifi("Net", "Net", caps[i]);
			SimCamera camera = SimNetwork.get().add(UID, "1234");
			camera.lan = false;
			// Built directly rather than from the launcher and finished at the end of each pass,
			// so each capability gets a fresh screen that reads the network just set.
			WiFiSmartSettingActivity smart = Robolectric.buildActivity(WiFiSmartSettingActivity.class).setup().get();
			broadcast(smart, "pass");
			assertEquals(caps[i], codes[i], camera.wifiEnc);
			smart.finish();
		}
	}

	@Test
	public void theEasyWifiCheckMovesTheCameraFromItsHotspotToTheHomeNetwork() throws Exception {
		SimCamera camera = SimNetwork.get().add(UID, "1234");
		qr_codeActivity qr = flow.openQrCode();
		// The scanned text is the camera UID, the SSID of its hotspot and that hotspot's password,
		// separated by slashes.
		AddFlow.scan(qr, UID + "/CAM_AP/appass");
		AddDeviceActivity add = flow.open(qr, AddDeviceActivity.class);
		type(add, R.id.edtWifiPWD, "homepass");
		type(add, R.id.edtUIDPWD, "1234");
		type(add, R.id.edtNickName, "Shed");
		click(add, R.id.bar_right_imgBtn);
		AddDeviceCheckActivity check = flow.open(add, AddDeviceCheckActivity.class);

		// SSIDs are compared with quotes because Android's WifiConfiguration keeps them quoted;
		// the phone's first join request is for the camera's hotspot.
		assertEquals("\"CAM_AP\"", AddFlow.joinRequested().SSID);
		// The check runs in this order: the camera receives the home network's name and password,
		// then the phone asks to rejoin HomeNet, then a one-button dialog ends it.
		waitFor(() -> "HomeNet".equals(camera.wifiSsid));
		assertEquals("homepass", camera.wifiPassword);
		waitFor(() -> "\"HomeNet\"".equals(AddFlow.joinRequested().SSID));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
		flow.back(check, add);
		flow.backHome(add, qr);
		flow.assertAdded(UID, "1234", "Shed");
	}

	/** NDEF text record: language-code length, language, 4-byte header, 0x01, type, 4-byte length, then the data. */
	static NdefRecord record(int type, byte[] data) {
		byte[] p = new byte[13 + data.length];
		p[0] = 2;
		p[1] = 'e';
		p[2] = 'n';
		// The type sits at offset 8 and the length at offset 9, after 1 + 2 + 4 + 1 bytes; the
		// other three length bytes stay zero.
		p[8] = (byte) type;
		// Only one length byte is written; the data here is never longer than the 20-byte UID,
		// which fits in it.
		p[9] = (byte) data.length;
		// The data starts at offset 13, which is where the tag-writing test reads the UID back
		// from the app's second record.
		System.arraycopy(data, 0, p, 13, data.length);
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], p);
	}

	/** The camera's tag (with uid null, a tag of one text record), read by the phone; what the app writes to it lands in written[0]. */
	static Tag tag(String uid, NdefMessage[] written) {
		Bundle ndef = new Bundle();
		// A null uid gives only the type-1 record; otherwise the tag holds records of types 1 to
		// 4, with the UID as ASCII in type 2.
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, uid == null ? new NdefMessage(record(1, new byte[] {1})) : new NdefMessage(record(1, new byte[] {1}),
				record(2, uid.getBytes(StandardCharsets.US_ASCII)), record(3, new byte[0]), record(4, new byte[] {0})));
		// Extras that Ndef reads when the app opens the tag: room for 1024 bytes, writable, NFC
		// Forum type 2.
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		// Every call on the tag service lands here. The second argument of ndefWrite is the
		// message the app writes, kept for the test. Methods returning boolean get true and
		// methods returning int get 0, which Android's tag classes take as success; everything
		// else gets null.
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (proxy, m, args) -> {
			if (m.getName().equals("ndefWrite"))
				written[0] = (NdefMessage) args[1];
			Class<?> r = m.getReturnType();
			return r == boolean.class ? Boolean.TRUE : r == int.class ? Integer.valueOf(0) : null;
		});
		// The technology list and the extras array line up by index, so the single NDEF entry gets
		// the Bundle above.
		Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {6 /* NDEF */}, new Bundle[] {ndef}, 1, 0L, service);
		// Robolectric's connect() only sets a flag; the tag records the connected NDEF technology itself
		tag.setConnectedTechnology(6);
		return tag;
	}

	/** The phone has NFC, turned on. */
	static void nfcOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	/** The launcher's LAN search form for a typed UID, then its NFC button: the NFC form. */
	NFCAddDeviceActivity[] nfcForm() {
		flow.plus(R.id.btn_lanserch);
		LanSerchActivity lan = flow.open(home.activity, LanSerchActivity.class);
		click(lan, R.id.btnManual);
		AddDeviceActivity add = flow.open(lan, AddDeviceActivity.class);
		click(add, R.id.btnNFC);
		return new NFCAddDeviceActivity[] {flow.open(add, NFCAddDeviceActivity.class)};
	}

	/** The form filled and sent, and the tag held to the phone. */
	NFCConnectActivity holdTag(NFCAddDeviceActivity form, Tag tag) {
		type(form, R.id.edtSecurityCode, "1234");
		type(form, R.id.edtNickName, "Gate");
		type(form, R.id.tvSSID, "HomeNet");
		type(form, R.id.edtWifiPWD, "homepass");
		click(form, R.id.btnConnect);
		NFCConnectActivity nfc = flow.open(form, NFCConnectActivity.class);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(nfc);
		// The NFC screen registered foreground dispatch with a PendingIntent. Its saved Intent is
		// reused, so the tag arrives as the screen asked: an NDEF_DISCOVERED text/plain intent
		// carrying the tag.
		Intent dispatch = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
		dispatch.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag);
		// Delivered through onNewIntent, the path a dispatched tag takes when the screen is
		// already on top.
		flow.controller(nfc).newIntent(dispatch);
		return nfc;
	}

	void backHomeFromNfc(NFCConnectActivity nfc, NFCAddDeviceActivity form) {
		flow.back(nfc, form);
		// The form's predecessor is the add form, and that form's predecessor is the LAN search,
		// so either NFC test unwinds to the launcher.
		AddDeviceActivity add = (AddDeviceActivity) flow.openedBefore(form);
		flow.backHome(form, add, flow.openedBefore(add));
	}

	@Test
	public void anNfcTagOfACameraOnTheNetworkAddsIt() {
		// The camera is already on the network, so the app can add it straight from the UID read
		// off the tag.
		SimNetwork.get().add(UID, "1234");
		nfcOn();
		NFCAddDeviceActivity form = nfcForm()[0];
		NFCConnectActivity nfc = holdTag(form, tag(UID, new NdefMessage[1]));
		backHomeFromNfc(nfc, form);
		flow.assertAdded(UID, "1234", "Gate");
	}

	@Test
	public void aTagWithoutAUidIsPassedOver() throws Exception {
		// a camera saved already, so the read UID goes to the duplicate check
		home.close();
		home = HomeScreen.start("SIMCAM00000000000001", "1234", "Garage");
		flow = new AddFlow(home);
		nfcOn();
		NFCAddDeviceActivity form = nfcForm()[0];
		// the tag is read at once, on this thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NFCConnectActivity nfc = holdTag(form, tag(null, new NdefMessage[1]));
		AddFlow.idle(0);
		// With only the first record on the tag no UID is read, so the connect screen neither adds
		// a device nor closes.
		assertFalse(nfc.isFinishing());
	}

	@Test
	public void aCameraNotOnTheNetworkGetsTheWifiRecordOnItsTag() {
		// No camera is on the network when the tag is read, so the app writes the home Wi-Fi
		// details to the tag.
		nfcOn();
		NdefMessage[] written = new NdefMessage[1];
		NFCAddDeviceActivity form = nfcForm()[0];
		NFCConnectActivity nfc = holdTag(form, tag(UID, written));
		waitFor(() -> written[0] != null);

		NdefRecord[] records = written[0].getRecords();
		assertEquals(4, records.length);
		assertEquals(UID, new String(records[1].getPayload(), 13, 20, StandardCharsets.US_ASCII));
		byte[] wifi = records[2].getPayload();
		int l = wifi[0];
		// Worked with the two-letter language code: l = 2 gives 1 + 2 + 10 header bytes plus 98
		// data bytes, 111 in all, with type 3 at offset 8 and the length 98 at offset 9.
		assertEquals(1 + l + 10 + 98, wifi.length);
		assertEquals(3, wifi[l + 6]);
		assertEquals(98, wifi[l + 7]);
		// The 98 data bytes are the SSID padded to 32, the password padded to 64, then two more
		// bytes; trim() strips the padding, whether it is NUL or space.
		byte[] credentials = Arrays.copyOfRange(wifi, l + 11, wifi.length);
		assertEquals("HomeNet", new String(credentials, 0, 32, StandardCharsets.US_ASCII).trim());
		assertEquals("homepass", new String(credentials, 32, 64, StandardCharsets.US_ASCII).trim());
		assertArrayEquals(new byte[] {1, 4}, Arrays.copyOfRange(credentials, 96, 98));

		// the camera reads its tag and joins the home network
		SimNetwork.get().add(UID, "1234").joinWifi("HomeNet", "homepass", 0, 4);
		backHomeFromNfc(nfc, form);
		flow.assertAdded(UID, "1234", "Gate");
	}

	@Test
	public void anEmptyPasswordOrAMissingFieldShowsItsMessage() {
		SimCamera camera = SimNetwork.get().add(UID, "1234");
		camera.lan = false;
		WiFiSmartSettingActivity smart = Robolectric.buildActivity(WiFiSmartSettingActivity.class).setup().get();
		broadcast(smart, "");
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(camera.lan);
		assertTrue(smart.findViewById(R.id.edtWifiPWD).isEnabled());

		nfcOn();
		NFCAddDeviceActivity form = Robolectric.buildActivity(NFCAddDeviceActivity.class).setup().get();
		type(form, R.id.edtSecurityCode, "1234");
		click(form, R.id.btnConnect);
		// The NFC form checks the name before the security code: a code with no name reports the
		// name, and a name with no code reports the code.
		assertEquals(form.getString(R.string.tips_camera_name), text(form, R.id.tvErr));
		type(form, R.id.edtSecurityCode, "");
		type(form, R.id.edtNickName, "Gate");
		click(form, R.id.btnConnect);
		assertEquals(form.getString(R.string.tips_dev_security_code), text(form, R.id.tvErr));

		// a phone without NFC: the form closes
		ShadowNfcAdapter.setNfcHardwareExists(false);
		assertTrue(Robolectric.buildActivity(NFCAddDeviceActivity.class).setup().get().isFinishing());
	}
}
