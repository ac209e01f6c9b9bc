/*
 * Exercises the event list and event playback against two simulated cameras, Garage and Door, on a
 * phone prepared by LiveViewTest.phone. The home screen is started with both, and Garage must be
 * connected before any test runs. Screens are built from the intents the previous screen started,
 * and results are fed back with receiveResult, so each lifecycle step is driven by the test
 * through ActivityControllers. The playback test checks the commands reaching the simulated camera
 * and the snapshot and clip files saved. It also checks that a closed screen leaves its camera and
 * shuts its thread pool.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tutk.P2PCam264.DELUX.LiveViewTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.P2PCam264.EventListActivity;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.P2PCam264.NewsGridViewGalleryActivity;
import com.tutk.P2PCam264.PlaybackActivity;
import com.tutk.customized.command.CustomCommand;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import simcam.SimCamera;
import simcam.SimNetwork;

/** The event list and the playback of an event, opened from the home screen against simulated cameras. */
@RunWith(RobolectricTestRunner.class)
public class EventsPlaybackTest {
	static final String GARAGE = "SIMCAMEVNT0000000001";
	static final String DOOR = "SIMCAMEVNT0000000002";
	HomeScreen home;
	SimCamera garage;

	@Before
	public void cameras() throws Exception {
		LiveViewTest.phone();
		garage = SimNetwork.get().add(GARAGE, "1234");
		SimNetwork.get().add(DOOR, "4321");
		home = HomeScreen.start(GARAGE, "1234", "Garage", DOOR, "4321", "Door");
		// Only row 0 is waited on; Door's connection state is not needed by these tests.
		home.waitForStatus(0, R.string.connstus_connected);
	}

	@After
	public void close() {
		home.close();
		SimNetwork.reset();
	}

	/**
	 * The started intent must name the expected screen before it is built and resumed.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The event list's rows once the camera's events are in. */
	static ListView events(EventListActivity list, int count) throws InterruptedException {
		ListView rows = list.findViewById(R.id.lstEventList);
		// The list counts as loaded only when the row count is reached and the hint is hidden. An
		// empty list shows the hint instead, so the empty-list test waits on the hint text.
		waitFor(() -> rows.getAdapter().getCount() == count && list.findViewById(R.id.txtEventHint).getVisibility() == View.GONE);
		return rows;
	}

	static View row(ListView rows, int position) {
		// A fresh row is built with no recycled view, so it reflects the adapter's current data.
		return rows.getAdapter().getView(position, null, rows);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void sideMenuPicksACameraForItsEventsOrItsGallery() throws Exception {
		home.activity.findViewById(R.id.btnEvent).performClick();
		NicknameListActivity names = start(NicknameListActivity.class, shadowOf(home.activity).getNextStartedActivity());
		ListView cameras = names.findViewById(R.id.lstNickname);
		assertEquals(2, cameras.getAdapter().getCount());
		assertEquals("Door", text(cameras.getAdapter().getView(1, null, cameras), R.id.txtName));
		// Position 0 is Garage, so its three events are listed; the Door pick below opens the
		// gallery instead.
		shadowOf(cameras).performItemClick(0);
		EventListActivity list = start(EventListActivity.class, shadowOf(names).getNextStartedActivity());
		ListView rows = events(list, 3);
		assertEquals(names.getString(R.string.evttype_motion_detection), text(row(rows, 0), R.id.txtEventType));
		SimCamera.Event newest = garage.events().get(0);
		// Row 0 shows the newest event, and its time is the camera's STimeDay bytes converted to
		// local time.
		assertEquals(new CustomCommand.STimeDay(AVIOCTRLDEFs.STimeDay.parseContent(newest.time)).getLocalTime(),
				text(row(rows, 0), R.id.txtEventTime));

		home.activity.findViewById(R.id.btnGallery).performClick();
		names = start(NicknameListActivity.class, shadowOf(home.activity).getNextStartedActivity());
		shadowOf((ListView) names.findViewById(R.id.lstNickname)).performItemClick(1);
		// The gallery intent is only checked for Door's private snapshot and record paths; it is
		// not opened.
		Intent gallery = shadowOf(names).getNextStartedActivity();
		assertEquals(NewsGridViewGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(StoragePathUtils.getPrivateSnapshotAllPath(DOOR), gallery.getStringExtra("images_path"));
		assertEquals(StoragePathUtils.getPrivateRecordAllPath(DOOR), gallery.getStringExtra("videos_path"));
	}

	@Test
	public void rowEventButtonListsEventsAndReturnsToTheHomeScreen() throws Exception {
		// With no events, the list stays empty and the hint shows the no-event message.
		garage.clearEvents();
		home.row(0).findViewById(R.id.btn_more_event).performClick();
		Intent intent = shadowOf(home.activity).getNextStartedActivityForResult().intent;
		EventListActivity list = start(EventListActivity.class, intent);
		ListView rows = list.findViewById(R.id.lstEventList);
		waitFor(() -> list.getString(R.string.tips_no_event).equals(text(list.getWindow().getDecorView(), R.id.txtEventHint)));
		assertEquals(0, rows.getAdapter().getCount());

		// Back finishes the list with RESULT_OK and echoes the camera's UID and dev_uuid to the
		// launcher.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(GARAGE, result.getStringExtra("dev_uid"));
		assertEquals(intent.getStringExtra("dev_uuid"), result.getStringExtra("dev_uuid"));
		shadowOf(home.activity).receiveResult(intent, Activity.RESULT_OK, result);
	}

	@Test
	public void anEventPlaysBackWithItsControlsAndThumbnail() throws Exception {
		// The clip lasts 8 seconds, long enough for the pauses, snapshot and recording below
		// before its end toast.
		garage.recordSeconds = 8;
		home.row(0).findViewById(R.id.btn_more_event).performClick();
		home.controller.pause().stop();
		Intent events = shadowOf(home.activity).getNextStartedActivityForResult().intent;
		ActivityController<EventListActivity> listController = Robolectric.buildActivity(EventListActivity.class, events).setup();
		EventListActivity list = listController.get();
		ListView rows = events(list, 3);
		shadowOf(rows).performItemClick(1);
		listController.pause().stop();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		// The chosen row's event time bytes travel to the playback screen in the "event_time2"
		// extra.
		assertArrayEquals(AVIOCTRLDEFs.STimeDay.parseContent(garage.events().get(1).time), intent.getByteArrayExtra("event_time2"));
		ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
		PlaybackActivity playback = controller.get();
		// The resolution text appears once frames are being decoded, so playback has started.
		waitFor(() -> text(playback.getWindow().getDecorView(), R.id.txtResolution).startsWith("320x240"));
		assertEquals(playback.getString(R.string.evttype_motion_detection), text(playback.getWindow().getDecorView(), R.id.txtEventType));

		// pause and resume, by the button and by leaving the screen
		playback.findViewById(R.id.btn_playpause).performClick();
		// The snapshot button is enabled only while playing, so it stands for the play state in
		// these waits.
		waitFor(() -> !playback.findViewById(R.id.button_snapshot).isEnabled());
		playback.findViewById(R.id.btn_playpause).performClick();
		waitFor(() -> playback.findViewById(R.id.button_snapshot).isEnabled());
		controller.pause();
		waitFor(() -> !playback.findViewById(R.id.button_snapshot).isEnabled());
		controller.resume();
		waitFor(() -> playback.findViewById(R.id.button_snapshot).isEnabled());

		// snapshot, then a clip of the playback
		int snapshots = HomeScreen.count(playback, "snapshot", GARAGE);
		// The snapshot is counted in the database for GARAGE before and after the press.
		playback.findViewById(R.id.button_snapshot).performClick();
		waitFor(() -> playback.getString(R.string.tips_snapshot_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(snapshots + 1, HomeScreen.count(playback, "snapshot", GARAGE));
		// The media scanner's saved paths are compared before and after, and the one new path is
		// the clip.
		Set<String> before = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
		playback.findViewById(R.id.button_recording).performClick();
		waitFor(() -> playback.findViewById(R.id.layoutRecording).getVisibility() == View.VISIBLE);
		// Real time passes so the recorder gets frames from the background stream.
		Thread.sleep(2500);
		playback.findViewById(R.id.button_recording).performClick();
		waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == before.size() + 1);
		Set<String> clip = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
		clip.removeAll(before);
		assertTrue(clip.iterator().next().startsWith(StoragePathUtils.getPrivateRecordAllPath(GARAGE)));
		LiveViewTest.assertPlaysFromItsStart(new File(clip.iterator().next()));

		// restart: stop, then play from the beginning
		long starts = garage.received().stream().filter(io -> io.type == 794 && io.data[4] == 16).count();
		// The command count of this type and byte, taken before the press, lets the wait see a new
		// one arrive.
		playback.findViewById(R.id.button_restart_play).performClick();
		waitFor(() -> garage.received().stream().filter(io -> io.type == 794 && io.data[4] == 16).count() > starts
				&& playback.findViewById(R.id.button_snapshot).isEnabled());
		assertTrue(garage.received().stream().anyMatch(io -> io.type == 794 && io.data[4] == 1));

		// rotation, then the end of the clip
		Configuration landscape = new Configuration(playback.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(View.GONE, playback.findViewById(R.id.layout_info).getVisibility());
		waitFor(() -> playback.getString(R.string.tips_play_record_end).equals(ShadowToast.getTextOfLatestToast()));

		// back: the event's thumbnail goes to the list
		playback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back hands the event's uuid and a nonempty thumbnail file to the list.
		Intent result = shadowOf(playback).getResultIntent();
		assertEquals(intent.getStringExtra("event_uuid"), result.getStringExtra("event_uuid"));
		File thumbnail = new File(result.getStringExtra("file_path"));
		assertTrue(thumbnail.length() > 0);
		// The list is restarted before the result as on a real return, and row 1 then draws the
		// thumbnail.
		listController.restart().resume();
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, result);
		assertTrue(((ImageView) row(rows, 1).findViewById(R.id.imgEventThumb)).getDrawable() != null);

		// closed, it leaves the camera and ends its pool
		controller.pause().stop().destroy();
		// After destruction, the playback screen is no longer among the camera's IOTC listeners,
		// no camera listener is left, and its pool's executor is shut down.
		MyCamera camera = InitCamActivity.CameraList.get(0);
		assertFalse(camera.getmIOTCListeners().contains(playback));
		assertNull(camera.getmCameraListener());
		assertTrue(((ExecutorService) LiveViewTest.field(LiveViewTest.field(playback, "threadPool"), "executor")).isShutdown());

		// a camera no longer in the list: the screen opens without it and back leaves
		PlaybackActivity orphan = start(PlaybackActivity.class, new Intent(intent).putExtra("dev_uuid", "gone"));
		orphan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(orphan.isFinishing());
	}
}
