/*
 * Checks push handling end to end. FCM tokens and messages go to
 * MyFirebaseMessagingService.handleIntent, while legacy ones go through a broadcast and
 * IOTC_GCM_IntentService. Results are read from the simulated servers pushA and pushB, the
 * notification manager's shadow and started intents. Every test starts a home screen with garage
 * and door saved but only the garage on the network. It reads the phone's udid, under which the
 * servers keep tokens and uid mappings.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvedor.push.GoogleFcmPush;
import com.evvedor.push.MyFirebaseMessagingService;
import com.tutk.P2PCam264.LiveViewActivity;
import com.upCam.Connect.R;

import java.util.Map;

import general.DatabaseManager;
import general.IOTC_GCM_IntentService;
import push.TPNSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import simcam.SimNetwork;

/** Pushes: registering with the push server, FCM messages and the legacy service's messages, as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	static final String GARAGE = "SIMCAM00000000000001";
	static final String DOOR = "SIMCAM00000000000002";

	private HomeScreen home;
	private String udid;
	private NotificationManager manager;
	/**
	 * Built once per test, since JUnit creates a new instance for each test method.
	 */
	private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

	@Before
	public void start() throws Exception {
		// Reset first so only the garage is registered, whatever an earlier test left.
		SimNetwork.reset();
		SimNetwork.get().add(GARAGE, "1234");
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "1234", "Door");
		udid = TPNSManager.getUDID(home.activity);
		manager = (NotificationManager) home.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void close() {
		home.close();
		SimNetwork.reset();
	}

	/**
	 * Builds the intent a push arrives as: the C2DM receive action with the camera uid and the
	 * alert text.
	 */
	private static Intent message(String uid, String alert) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uid", uid).putExtra("alert", alert);
	}

	/**
	 * Marks push as opened for one uid in the Open PushServer preferences; tests that expect a
	 * notification set it first.
	 */
	private void openPush(String uid) {
		home.activity.getSharedPreferences("Open PushServer", 0).edit().putBoolean(uid, true).commit();
	}

	@Test
	public void newTokenRegistersThePhoneAndMapsItsCameras() {
		// The token is registered on pushA under the udid, and both saved cameras are mapped to
		// it, hence two mappings.
		service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));

		home.waitFor(() -> "token-1".equals(HomeScreen.pushA.token(udid)) && HomeScreen.pushA.mappings(udid).size() == 2);
	}

	@Test
	public void addingACameraMapsIt() {
		String attic = "SIMCAM00000000000003";
		// btn_plus opens the add dialog, whose LAN search button starts the search. Its result
		// with uid, nickname, account and password adds the attic, and adding it maps it.
		home.activity.findViewById(R.id.btn_plus).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_lanserch).performClick();
		Intent search = shadowOf(home.activity).getNextStartedActivity();
		shadowOf(home.activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("dev_uid", attic)
				.putExtra("dev_nickname", "Attic").putExtra("view_acc", "admin").putExtra("view_pwd", "1234"));

		home.waitFor(() -> HomeScreen.pushA.mappings(udid).containsKey(attic));
	}

	@Test
	public void mapsyncCarriesOnlyTheCamerasThatNotify() {
		// The door has EventNotification 0 but is mapped anyway. The sync must drop it, leaving
		// only the garage with the value 0.
		InitCamActivity.DeviceList.get(1).EventNotification = 0;
		GoogleFcmPush.mapping(home.activity, DOOR);
		home.waitFor(() -> HomeScreen.pushA.mappings(udid).containsKey(DOOR));

		GoogleFcmPush.syncMapping(home.activity);

		home.waitFor(() -> HomeScreen.pushA.mappings(udid).equals(Map.of(GARAGE, 0)));
	}

	@Test
	public void pushForASavedCameraNotifiesAndTheTapOpensItsLiveView() throws Exception {
		home.waitForStatus(0, R.string.connstus_connected);
		openPush(GARAGE);

		// The door's push is not opened, so only the garage's message notifies. That notification
		// is titled with the nickname and shows the alert as its text.
		service.handleIntent(message(DOOR, "Motion"));
		service.handleIntent(message(GARAGE, "Motion"));

		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(home.activity.getString(R.string.ntfIncomingEvent, "Garage"), shadowOf(notification).getContentTitle().toString());
		assertEquals("Motion", shadowOf(notification).getContentText().toString());
		notification.contentIntent.send();
		// The tap starts the home screen again, handed to the running one with newIntent. The home
		// screen then opens the garage's live view for result.
		home.controller.newIntent(shadowOf(home.activity.getApplication()).getNextStartedActivity());
		Intent liveView = shadowOf(home.activity).getNextStartedActivityForResult().intent;
		assertEquals(LiveViewActivity.class.getName(), liveView.getComponent().getClassName());
		assertEquals(GARAGE, liveView.getStringExtra("dev_uid"));
	}

	@Test
	public void pushForAnUnknownCameraIsUnmappedAndDropped() {
		// A uid never saved on the phone but mapped on pushA.
		String gone = "SIMCAM00000000000009";
		GoogleFcmPush.mapping(home.activity, gone);
		home.waitFor(() -> HomeScreen.pushA.mappings(udid).containsKey(gone));
		openPush(gone);

		service.handleIntent(message(gone, "Motion"));

		// Its push removes the mapping and posts nothing.
		home.waitFor(() -> !HomeScreen.pushA.mappings(udid).containsKey(gone));
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void legacyServiceNotifiesWhilePushIsSwitchedOn() {
		// With Push Setting off, the legacy message posts nothing. With settings on, the same
		// message notifies with the nickname joined to the alert, as "Garage Motion", and the uid
		// in the tap's intent.
		openPush(GARAGE);
		startLegacyService(message(GARAGE, "Motion"));
		assertEquals(0, shadowOf(manager).size());

		home.activity.getSharedPreferences("Push Setting", 0).edit().putBoolean("settings", true).commit();
		startLegacyService(message(GARAGE, "Motion"));

		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Garage Motion", shadowOf(notification).getContentText().toString());
		assertEquals(GARAGE, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("dev_uid"));
	}

	@Test
	public void legacyRegistrationRegistersTheTokenAndTheCamerasOnEveryPushServer() {
		// A legacy registration stores the token in DatabaseManager at once and registers it, with
		// both cameras, on pushB.
		startLegacyService(new Intent(IOTC_GCM_IntentService.GCM_REGISTER_TAG).putExtra("registration_id", "token-2"));

		assertEquals("token-2", DatabaseManager.s_GCM_token);
		home.waitFor(() -> "token-2".equals(HomeScreen.pushB.token(udid)) && HomeScreen.pushB.mappings(udid).size() == 2);
	}

	/** As the push service does: broadcasts the intent to the app, whose receiver starts the service, which handles it. */
	private void startLegacyService(Intent intent) {
		// The package name is added as category to match the app's receiver.
		home.activity.sendBroadcast(intent.addCategory(home.activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not run started services, so the started intent is checked and the
		// service is built and its handleIntent run directly.
		Intent started = shadowOf(home.activity.getApplication()).getNextStartedService();
		assertTrue(started.getComponent().getClassName().endsWith("IOTC_GCM_IntentService"));
		Robolectric.buildIntentService(IOTC_GCM_IntentService.class, started).create().handleIntent();
	}
}
