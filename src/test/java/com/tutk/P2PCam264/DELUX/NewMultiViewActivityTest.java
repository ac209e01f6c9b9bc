/*
 * Drives the home screen through its jobs against a simulated camera network, then checks the
 * rules those jobs depend on. Each test builds the screen with HomeScreen.start from uid, password
 * and nickname triples, then waits on connection states and views. Results are read from started
 * intents, the static InitCamActivity lists, the database, shared preferences and the two
 * simulated push servers. The @Before method registers the garage and door cameras on SimNetwork,
 * and @After closes the screen and resets the network.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;


import com.evvedor.push.GoogleFcmPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.EventListActivity;
import com.tutk.P2PCam264.LiveViewActivity;
import com.tutk.P2PCam264.NewsGridViewGalleryActivity;
import com.tutk.P2PCam264.WebActivity;
import com.tutk.P2PCam264.onDropbox.LinkDropBoxActivity;
import com.tutk.P2PCam264.ui.Custom_GIF_Dialog;
import com.tutk.P2PCam264.ui.Custom_GIF_Loading_Dialog;
import com.tutk.widget.SPUtils;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import java.io.File;
import java.util.List;

import general.DatabaseManager;
import general.ThreadTPNS;
import push.TPNSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import simcam.SimCamera;
import simcam.SimNetwork;

/** The home screen's jobs, each run from the launcher with simulated cameras, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NewMultiViewActivityTest {
	/**
	 * The three test uids. Only the first two are put on the network in cameras(), so a saved
	 * ATTIC in this file can only reach unknown device status.
	 */
	static final String GARAGE = "SIMCAM00000000000001";
	static final String DOOR = "SIMCAM00000000000002";
	static final String ATTIC = "SIMCAM00000000000003";

	/**
	 * The screen under test. It stays null when a test fails before starting one, which close()
	 * allows for.
	 */
	private HomeScreen home;

	/**
	 * Prepares the phone through LiveViewTest.phone. Puts the garage on the network with password
	 * 1234 and the door with 4321. Tests that save the door with 1234 use that mismatch to reach
	 * the wrong password state.
	 */
	@Before
	public void cameras() {
		LiveViewTest.phone();
		SimNetwork.get().add(GARAGE, "1234");
		SimNetwork.get().add(DOOR, "4321");
	}

	/**
	 * Closes the screen only if this test started one, then resets the simulated network.
	 */
	@After
	public void close() {
		if (home != null)
			home.close();
		SimNetwork.reset();
	}

	@Test
	public void gridListsTheSavedCamerasWithTheirStatusAndAStill() throws Exception {
		// Garage is saved with its own password. Door is saved with 1234 against its 4321, and
		// attic is not on the network. So rows 0, 1 and 2 settle on connected, wrong password and
		// unknown device, in that order.
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "1234", "Door", ATTIC, "1234", "Attic");

		home.waitForStatus(0, R.string.connstus_connected);
		home.waitForStatus(1, R.string.connstus_wrong_password);
		home.waitForStatus(2, R.string.connstus_unknown_device);
		assertEquals("Garage", home.name(0));
		assertEquals("Door", home.name(1));
		assertEquals("Attic", home.name(2));

		// auto-play is off: the first frame is kept as the row's still, with the play icon over it
		home.showSurface(0);
		// The still is the file at the garage's private live-view path. A non-empty file, a
		// visible play icon and a drawable in image_bg together show the frame was both saved and
		// put in the row.
		File still = new File(StoragePathUtils.getPrivateLiveViewPath(GARAGE));
		home.waitFor(() -> still.length() > 0 && home.row(0).findViewById(R.id.image_video_play).getVisibility() == View.VISIBLE
				&& ((ImageView) home.row(0).findViewById(R.id.image_bg)).getDrawable() != null);
	}

	@Test
	public void autoPlayShowsLiveVideoInTheRow() throws Exception {
		// Auto-play lives in the Config preferences under sp_auto_play. It is committed before
		// start so the screen sees it from the first row it shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("Config", 0).edit().putBoolean("sp_auto_play", true).commit();
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		home.waitForStatus(0, R.string.connstus_connected);
		home.showSurface(0);

		// With live video playing, the still background and the play icon are both hidden. The
		// camera's isStartShowLive flag records that its live stream was started.
		home.waitFor(() -> home.row(0).findViewById(R.id.image_bg).getVisibility() == View.GONE);
		assertEquals(View.GONE, home.row(0).findViewById(R.id.image_video_play).getVisibility());
		assertTrue(InitCamActivity.CameraList.get(0).isStartShowLive);
	}

	@Test
	public void tappingARowOpensLiveViewWithItsCamera() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		home.waitForStatus(0, R.string.connstus_connected);

		// Live view is started for result, so its intent is read with
		// getNextStartedActivityForResult. It carries the uid, the uuid, the row's status text and
		// channel 0.
		home.tapVideo(0);

		Intent intent = shadowOf(home.activity).getNextStartedActivityForResult().intent;
		assertEquals(LiveViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(GARAGE, intent.getStringExtra("dev_uid"));
		assertEquals(InitCamActivity.CameraList.get(0).getUUID(), intent.getStringExtra("dev_uuid"));
		assertEquals(home.activity.getString(R.string.connstus_connected), intent.getStringExtra("conn_status"));
		assertEquals(0, intent.getIntExtra("camera_channel", -1));
	}

	@Test
	public void rowButtonsOpenEventsGalleryAndSettings() throws Exception {
		// These buttons need no connection, so there is no wait. Each click starts one activity,
		// read back in the same order.
		home = HomeScreen.start(GARAGE, "1234", "Garage");

		home.row(0).findViewById(R.id.btn_more_event).performClick();
		Intent events = shadowOf(home.activity).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
		assertEquals(GARAGE, events.getStringExtra("dev_uid"));
		assertEquals("1234", events.getStringExtra("view_pwd"));

		home.row(0).findViewById(R.id.btn_more_photo).performClick();
		Intent gallery = shadowOf(home.activity).getNextStartedActivity();
		assertEquals(NewsGridViewGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery is handed the camera's snapshot folder path, not its uid.
		assertEquals(StoragePathUtils.getPrivateSnapshotAllPath(GARAGE), gallery.getStringExtra("images_path"));

		home.row(0).findViewById(R.id.btn_more_set).performClick();
		Intent settings = shadowOf(home.activity).getNextStartedActivity();
		assertEquals(EditDeviceActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(GARAGE, settings.getStringExtra("dev_uid"));
	}

	@Test
	public void rowDeleteRemovesTheCameraAfterConfirming() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "4321", "Door");
		// The garage is mapped on pushA first, so the delete can later be seen to remove that
		// mapping.
		String udid = TPNSManager.getUDID(home.activity);
		GoogleFcmPush.mapping(home.activity, GARAGE);
		home.waitFor(() -> HomeScreen.pushA.mappings(udid).containsKey(GARAGE));
		// a snapshot taken in the camera's live view, then back
		home.waitFor(() -> InitCamActivity.CameraList.get(0).getSupportedStream().length == 1);
		// Live view opens only after the camera reports exactly one supported stream. The snapshot
		// is taken only after the resolution label reads 320x240, so the capture has a frame to
		// save.
		ActivityController<LiveViewActivity> live = home.openLiveView(0);
		home.waitFor(() -> ((TextView) live.get().findViewById(R.id.txtResolution)).getText().toString().startsWith("320x240"));
		live.get().findViewById(R.id.button_snapshot).performClick();
		home.waitFor(() -> home.activity.getString(R.string.tips_snapshot_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The snapshot file is kept so its deletion can be checked after the camera is removed.
		File snapshot = LiveViewTest.files(StoragePathUtils.getPrivateSnapshotAllPath(GARAGE))[0];
		// Back makes live view set its result. Robolectric does not pass results between
		// activities, so it is handed to the home screen by hand. Live view is then torn down and
		// the home screen restarted and resumed, as on a real return.
		live.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(home.activity).receiveResult(live.get().getIntent(), Activity.RESULT_OK, shadowOf(live.get()).getResultIntent());
		live.pause().stop().destroy();
		home.controller.restart().resume();

		// Delete asks first; only the OK button in its dialog removes the garage.
		home.row(0).findViewById(R.id.btn_more_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		// Removal is checked everywhere the camera lived: the in-memory lists, the device table,
		// the snapshot rows and file, the toast and the push mapping. Row 0's name must now belong
		// to the door.
		assertEquals(1, InitCamActivity.DeviceList.size());
		assertEquals(DOOR, InitCamActivity.CameraList.get(0).getUID());
		assertEquals(1, HomeScreen.count(home.activity, "device", null));
		assertEquals(0, HomeScreen.count(home.activity, "snapshot", GARAGE));
		assertFalse(snapshot.exists());
		assertEquals(home.activity.getString(R.string.tips_remove_camera_ok), ShadowToast.getTextOfLatestToast());
		home.waitFor(() -> !HomeScreen.pushA.mappings(udid).containsKey(GARAGE));
		home.waitFor(() -> "Door".equals(home.name(0)));
	}

	@Test
	public void deleteFromSettingsUnmapsPushThenRemoves() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		String udid = TPNSManager.getUDID(home.activity);
		// ThreadTPNS started with 2 maps the garage on pushB, as the wait shows. So the delete
		// below has a second server to clear.
		new ThreadTPNS(home.activity, GARAGE, 2).start();
		home.waitFor(() -> HomeScreen.pushB.mappings(udid).containsKey(GARAGE));

		home.row(0).findViewById(R.id.btn_more_set).performClick();
		Intent settings = shadowOf(home.activity).getNextStartedActivity();
		// Result code 1 with the uid and the settings intent's uuid is what the home screen
		// handles as a delete from settings.
		shadowOf(home.activity).receiveResult(settings, 1, new Intent()
				.putExtra("dev_uid", GARAGE).putExtra("dev_uuid", settings.getStringExtra("dev_uuid")));

		// Removal follows the push unmapping, so the device list is polled until it empties rather
		// than checked at once.
		home.waitFor(() -> InitCamActivity.DeviceList.isEmpty());
		assertFalse(HomeScreen.pushA.mappings(udid).containsKey(GARAGE));
		assertFalse(HomeScreen.pushB.mappings(udid).containsKey(GARAGE));
		assertEquals(0, HomeScreen.count(home.activity, "device", null));
	}

	@Test
	public void pullToRefreshReconnects() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		home.waitForStatus(0, R.string.connstus_connected);
		SimCamera garage = SimNetwork.get().camera(GARAGE);
		// Going offline is recognised once the status is neither connected nor still connecting;
		// which lost state it lands on is left open.
		garage.setOnline(false);
		home.waitFor(() -> !home.activity.getString(R.string.connstus_connected).equals(home.status(0))
				&& !home.activity.getString(R.string.connstus_connecting).equals(home.status(0)));

		garage.setOnline(true);
		// onRefresh is called directly, as the pull gesture would call it. The camera is back
		// online first so the reconnect can succeed.
		home.activity.onRefresh();

		home.waitForStatus(0, R.string.connstus_connected);
	}

	@Test
	public void dragToReorderKeepsTheNewOrder() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "4321", "Door");
		home.waitForStatus(1, R.string.connstus_connected);
		// the garage's format tip switched off, as its dialog does
		InitCamActivity.DeviceList.get(0).ShowTipsForFormatSDCard = false;
		// The database flag is cleared as well, so after the drag the saved rows can show that the
		// garage kept its own ask-format value of 0.
		new DatabaseManager(home.activity).updateDeviceAskFormatSDCardByUID(GARAGE, false);

		// Dragging row 0 onto row 1 swaps the two cameras, both in DeviceList and in the saved
		// order.
		home.drag(0, 1);

		assertEquals("Door", InitCamActivity.DeviceList.get(0).NickName);
		assertEquals(List.of("Door", "Garage"), HomeScreen.savedNames(home.activity));
		assertEquals(0, HomeScreen.askFormat(home.activity, GARAGE));
	}

	@Test
	public void sideMenuOpensEachEntrySwitchesAutoPlayAndExits() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		NewMultiViewActivity activity = home.activity;
		// bar_btn opens the side menu; the entries' grandparent container turning visible shows
		// the menu is open.
		activity.findViewById(R.id.bar_btn).performClick();
		assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.btnEvent).getParent().getParent()).getVisibility());

		// The events and gallery entries both open NicknameListActivity and are told apart by the
		// mode extra: 0 for events, 1 for gallery.
		assertEquals(0, home.openFromMenu(R.id.btnEvent, NicknameListActivity.class).getIntExtra("mode", -1));
		assertEquals(1, home.openFromMenu(R.id.btnGallery, NicknameListActivity.class).getIntExtra("mode", -1));
		home.openFromMenu(R.id.btnRecording, LinkDropBoxActivity.class);
		home.openFromMenu(R.id.btnPush, PushSettingActivity.class);
		home.openFromMenu(R.id.btnCloudCorder, WebActivity.class);
		home.openFromMenu(R.id.btnInfos, InfosActivity.class);
		// isDoNotAsk is set beforehand so opening About can be seen to clear it.
		SPUtils.put(activity, "isDoNotAsk", true);
		home.openFromMenu(R.id.btnAbout, AboutActivity.class);
		assertFalse((boolean) SPUtils.get(activity, "isDoNotAsk", true));

		((Switch) activity.findViewById(R.id.switch_auto_play)).setChecked(true);
		// Flipping the switch writes sp_auto_play straight to the Config preferences.
		assertTrue(activity.getSharedPreferences("Config", 0).getBoolean("sp_auto_play", false));

		activity.findViewById(R.id.btnExit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstRunDialogAsksForStorageOnce() throws Exception {
		// With no cameras saved, the first start shows the first-run dialog. Storage permission is
		// denied first, so its positive button has to request it.
		home = HomeScreen.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.activity.getString(R.string.MultiView_Dialog_Title), shadowOf(dialog).getTitle().toString());
		shadowOf(home.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so anything the click posted has run before the request is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(home.activity).getLastRequestedPermission().requestedPermissions[0]);
		home.close();

		// The shadow's dialog record is cleared, so the second start's check sees only its own
		// dialogs. None means the first-run dialog is shown once only.
		ShadowAlertDialog.reset();
		home = HomeScreen.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sdCardFormatPromptAfterDeviceInfo() throws Exception {
		SimCamera garage = SimNetwork.get().camera(GARAGE);
		// A total SD size of -1 from the simulated camera is what makes the home screen offer
		// formatting after reading device info.
		garage.sdTotalMB = -1;
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		home.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnFormatSDCard) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		((CheckBox) dialog.findViewById(R.id.chbShowTipsFormatSDCard)).setChecked(false);
		dialog.findViewById(R.id.btnFormatSDCard).performClick();

		home.waitFor(() -> home.activity.getString(R.string.tips_format_sdcard_success).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(garage.lastReceived(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ));
		assertEquals(0, HomeScreen.askFormat(home.activity, GARAGE));
	}

	@Test
	public void eventReportNotifiesAndTheNotificationOpensLiveView() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		home.waitForStatus(0, R.string.connstus_connected);
		NotificationManager manager = (NotificationManager) home.activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// Reports a motion event on channel 0. The home screen posts notification id 1, titled
		// with the camera's nickname.
		SimNetwork.get().camera(GARAGE).reportEvent(0, SimCamera.EVENT_MOTION);

		home.waitFor(() -> shadowOf(manager).getNotification(1) != null);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(home.activity.getString(R.string.ntfIncomingEvent, "Garage"), shadowOf(notification).getContentTitle().toString());
		// Sending the content intent starts live view from outside the activity, so the started
		// activity is read from the application's shadow.
		notification.contentIntent.send();
		Intent tapped = shadowOf(home.activity.getApplication()).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(GARAGE, tapped.getStringExtra("dev_uid"));
	}

	@Test
	public void ratingPromptOnceDue() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		HomeScreen.makeRatingDue(home.activity);
		home.waitForStatus(0, R.string.connstus_connected);

		home.returnFromLiveView();

		// The rating prompt is a Custom_GIF_Dialog. Its ask-me button reports ask_another_time to
		// the rating server and stores a later time under isNextAskMeTime.
		home.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Custom_GIF_Dialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAskMe).performClick();
		home.waitFor(() -> HomeScreen.rating.decisions().contains("ask_another_time"));
		assertTrue((long) SPUtils.get(home.activity, "isNextAskMeTime", 0L) > 0);
	}

	// ---- the rules the jobs rest on: status, saved order, removal, and when to ask for a rating ----

	@Test
	public void statusDecidesTheRefreshIconAndWhatItDoes() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "1234", "Door", ATTIC, "1234", "Attic");
		home.waitForStatus(1, R.string.connstus_wrong_password);
		View wrongPassword = home.row(1).findViewById(R.id.image_refresh);
		// Each status gives image_refresh a different background and a different action. Wrong
		// password opens settings for that camera, unknown device opens nothing, and a lost
		// connection reconnects.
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
		// A connected row hides its refresh button.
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
	public void aRowScrolledOntoAnotherCameraShowsOnlyThatCamera() throws Exception {
		// Only the garage and door are on the network, and the door is saved with its own 4321. So
		// rows 2 to 5 settle on unknown device.
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "4321", "Door", ATTIC, "1234", "Attic",
				"SIMCAM00000000000004", "1234", "Four", "SIMCAM00000000000005", "1234", "Five", "SIMCAM00000000000006", "1234", "Six");
		home.waitForStatus(0, R.string.connstus_connected);
		// scrolled down row by row, so the garage's row is bound again further down
		for (int i = 1; i < 6; i++)
			home.row(i);

		// The garage's status change must reach only the row still bound to it. The row reused for
		// Six keeps Six's name and unknown status.
		SimNetwork.get().camera(GARAGE).setOnline(false);
		String lost = home.activity.getString(R.string.connstus_disconnect);
		// DeviceList holds the status text, so the change is awaited there. The looper is then
		// idled to let any pending row update run.
		home.waitFor(() -> lost.equals(InitCamActivity.DeviceList.get(0).Status));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Six", home.name(5));
		assertEquals(home.activity.getString(R.string.connstus_unknown_device), home.status(5));
	}

	@Test
	public void reorderIsKeptAcrossLaunchesWithEachPassword() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "4321", "Door");
		home.waitForStatus(1, R.string.connstus_connected);
		home.drag(0, 1);
		// The saved order is polled until the database holds it, before the screen is closed.
		home.waitFor(() -> List.of("Door", "Garage").equals(HomeScreen.savedNames(home.activity)));
		home.close();

		// Starting with no arguments loads the saved cameras. Both come back in dragged order and
		// still connect, which shows each kept its own password through the swap.
		home = HomeScreen.start();
		assertEquals("Door", home.name(0));
		assertEquals("Garage", home.name(1));
		home.waitForStatus(0, R.string.connstus_connected);
		home.waitForStatus(1, R.string.connstus_connected);
	}

	@Test
	public void removalAsksFirstWhenAPushServerFails() throws Exception {
		home = HomeScreen.start(GARAGE, "1234", "Garage");
		// The second push server's domain property is pointed at a local port, so that server's
		// request fails.
		System.setProperty(ThreadTPNS.mDonameArray.get(1).domain, "http://127.0.0.1:1");

		home.row(0).findViewById(R.id.btn_more_set).performClick();
		Intent settings = shadowOf(home.activity).getNextStartedActivity();
		Intent delete = new Intent().putExtra("dev_uid", GARAGE).putExtra("dev_uuid", settings.getStringExtra("dev_uuid"));
		shadowOf(home.activity).receiveResult(settings, 1, delete);
		home.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Custom_OkCancle_Dialog && ShadowDialog.getLatestDialog().isShowing());
		// A failed unmapping asks with the push_check text. Cancel keeps the camera; a second
		// delete confirmed with OK removes it from the list and the database.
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
		// Just after the first launch no rating prompt is due.
		home.returnFromLiveView();
		assertFalse(asked());

		HomeScreen.makeRatingDue(home.activity);
		// With the rating due, a next-ask time of now minus 86,400,000 ms, one day, still gives no
		// prompt. Once that time is 0, a set isDoNotAsk blocks it. Only with both cleared is the
		// rating asked.
		SPUtils.put(home.activity, "isNextAskMeTime", System.currentTimeMillis() - 24 * 3600 * 1000L);
		home.returnFromLiveView();
		assertFalse(asked());

		SPUtils.put(home.activity, "isNextAskMeTime", 0L);
		SPUtils.put(home.activity, "isDoNotAsk", true);
		home.returnFromLiveView();
		assertFalse(asked());

		SPUtils.put(home.activity, "isDoNotAsk", false);
		home.returnFromLiveView();
		// Asking shows the Custom_GIF_Loading_Dialog while the rating server answers.
		assertTrue(asked());
		// the server's answer reaches this screen, not the next test's
		home.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Custom_GIF_Dialog);
	}

	/**
	 * True if any dialog shown so far in the test was the loading dialog. Dialogs from earlier
	 * steps count too, so each false check above means none had ever been shown.
	 */
	private static boolean asked() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof Custom_GIF_Loading_Dialog)
				return true;
		return false;
	}
}
