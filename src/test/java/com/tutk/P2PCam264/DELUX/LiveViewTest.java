/*
 * Tests LiveViewActivity under Robolectric against a simulated camera on SimNetwork. Each test
 * registers the camera, opens the home screen through HomeScreen with the same uid and password,
 * waits for the row to connect and for the camera's streams to be known, then builds the live view
 * from the intent the row's tap sent. The tests press buttons, popups and synthetic touches and
 * then check the SimCamera's fields and received IO controls, the files written to storage and
 * handed to the media scanner, and the dialogs and toasts shown. Some private state is read by
 * reflection. The After method tears down the live view, then the home screen, then the network.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.CameraTest;
import com.tutk.P2PCam264.LiveViewActivity;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import simcam.SimCamera;
import simcam.SimNetwork;

/** The live view's jobs, opened from a home-screen row against a simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Passed both to the simulated camera and to HomeScreen.start, so the saved row connects to
	 * this camera.
	 */
	static final String UID = "SIMCAMLIVE0000000001";
	HomeScreen home;
	SimCamera sim;
	ActivityController<LiveViewActivity> live;
	LiveViewActivity activity;

	/** The phone as a user's: microphone and storage granted, a card mounted, a media store that takes file paths. */
	static void phone() {
		// Granting these permissions up front keeps permission prompts from interrupting talk,
		// snapshot and recording.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(CameraTest.LegacyMediaProvider.class, MediaStore.AUTHORITY);
		// Also reset in close, so each test starts with only the cameras it adds itself.
		SimNetwork.reset();
	}

	@Before
	public void cameras() {
		phone();
		// Uses the same password that open saves for the row.
		sim = SimNetwork.get().add(UID, "1234");
	}

	void open() throws Exception {
		open(true);
	}

	/** Taps the home screen's row and starts the live view with the intent it sent (the home screen goes to
	 * the background); waits for the picture if asked. */
	void open(boolean picture) throws Exception {
		home = HomeScreen.start(UID, "1234", "Garage");
		home.waitForStatus(0, R.string.connstus_connected);
		// Waits until the app's first camera reports as many supported streams as the simulated
		// camera has channels, so the live view's channel button sees every channel.
		waitFor(() -> InitCamActivity.CameraList.get(0).getSupportedStream().length == sim.channels);
		live = home.openLiveView(0);
		activity = live.get();
		if (picture)
			waitFor(() -> text(R.id.txtResolution).startsWith("320x240"));
	}

	@After
	public void close() {
		// Skipped when the live view has already finished on its own, as it does after the back
		// key.
		if (activity != null && !activity.isFinishing())
			live.pause().stop().destroy();
		if (home != null)
			home.close();
		SimNetwork.reset();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Unlike HomeScreen.waitFor, this checks the condition before idling and bounds the loop
		// by 20 s of real time; each round advances the looper 50 ms and sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	boolean lit(int id) {
		// A dot counts as lit only if its drawable was created from large_dot; the view must be an
		// ImageButton whose drawable came from a resource.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.large_dot;
	}

	static File[] files(String dir) {
		// Asserts the directory exists and holds exactly one entry, then returns the files inside
		// that entry.
		File[] channels = new File(dir).listFiles();
		assertNotNull(dir, channels);
		assertEquals(1, channels.length);
		return channels[0].listFiles();
	}

	@Test
	public void showsThePictureStatusAndFirstRunHelp() throws Exception {
		open();
		assertEquals(activity.getString(R.string.connstus_connected), text(R.id.txtConnectionStatus));
		assertEquals(" SW", text(R.id.txtCodec));
		String help = activity.getString(R.string.liveView_Dialog_Title);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& help.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
		// After the first entry, the first_EnterView config reads NO.
		assertEquals("NO", NewMultiViewActivity.getConfig(activity, "first_EnterView"));
	}

	@Test
	public void listensTalksAndTakesASnapshot() throws Exception {
		open();
		click(R.id.button_speaker);
		// The speaker layout is checked only once the audio start control has reached the camera.
		waitFor(() -> sim.lastReceived(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART) != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.speaker_layout).getVisibility());

		View talk = activity.findViewById(R.id.btn_speaker);
		// Holding down the talk button must produce more than three talk frames at the camera
		// before the finger lifts.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor(() -> sim.talkFrames() > 3);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(activity.getString(R.string.txt_reflash_speaker), text(R.id.speaker_text));
		click(R.id.button_speaker);
		waitFor(() -> sim.lastReceived(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP) != null);

		click(R.id.button_snapshot);
		waitFor(() -> activity.getString(R.string.tips_snapshot_ok).equals(ShadowToast.getTextOfLatestToast()));
		File[] snapshots = files(StoragePathUtils.getPrivateSnapshotAllPath(UID));
		assertEquals(1, snapshots.length);
		assertTrue(snapshots[0].length() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(snapshots[0].getPath()));
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Starts a recording and waits until its timer runs; returns the files handed to the album before it. */
	Set<String> startRecording() throws Exception {
		// Copied before the click, so assertRecorded can find the one new path by set difference.
		Set<String> before = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
		click(R.id.button_recording);
		waitFor(() -> {
			try {
				// timerThread and its bInit flag are private and read by reflection; the wait ends
				// once the thread exists and reports it has started.
				return field(activity, "timerThread") != null && (boolean) field(field(activity, "timerThread"), "bInit");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRecording).getVisibility());
		assertTrue(!activity.findViewById(R.id.button_preset).isEnabled());
		// Real time passes so the recorder collects frames before the caller stops it.
		Thread.sleep(2500);
		return before;
	}

	/** The recording was saved where the gallery reads it, handed to the album, and the controls unlocked. */
	void assertRecorded(Set<String> before) throws Exception {
		// Exactly one new scanned path is expected; removing the earlier paths leaves that clip.
		waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == before.size() + 1);
		Set<String> added = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
		added.removeAll(before);
		File clip = new File(added.iterator().next());
		// The clip must sit in the CH0 folder under the uid's record path.
		assertEquals(new File(StoragePathUtils.getPrivateRecordAllPath(UID), "CH0"), clip.getParentFile());
		assertTrue(clip.getName().endsWith(".mp4"));
		assertPlaysFromItsStart(clip);
		assertEquals(View.GONE, activity.findViewById(R.id.layoutRecording).getVisibility());
		for (int id : new int[] {R.id.button_speaker, R.id.button_snapshot, R.id.button_preset, R.id.button_cruise, R.id.button_mirror})
			assertTrue(activity.findViewById(id).isEnabled());
		assertTrue(activity.findViewById(R.id.button_speaker).isClickable());
	}

	/** The clip's first video sample is a key frame that a new decoder decodes on its own. */
	static void assertPlaysFromItsStart(File clip) throws IOException {
		// jcodec demuxes the file and decodes its first video sample with a fresh decoder, so a
		// clip that opens on a frame needing earlier frames fails here.
		DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(clip)).getVideoTrack();
		Packet first = track.nextFrame();
		assertTrue(clip + " starts with a key frame", first.isKeyFrame());
		// The output buffer is sized for 320 by 240, the picture size open waited for.
		Picture picture = new H264Decoder().decodeFrame(first.getData(), Picture.create(320, 240, ColorSpace.YUV420J).getData());
		assertEquals(320, picture.getWidth());
	}

	@Test
	public void recordsUntilTheButtonTheLimitOrLeavingStopsIt() throws Exception {
		open();
		Set<String> before = startRecording();
		// First case: a second click on the record button stops the recording.
		click(R.id.button_recording);
		assertRecorded(before);

		before = startRecording();
		// Second case: no click; the timer's private elapse is set to 179500 by reflection, and
		// the recording must end on its own.
		Object timer = field(activity, "timerThread");
		Field elapse = timer.getClass().getDeclaredField("elapse");
		elapse.setAccessible(true);
		elapse.setLong(timer, 179500L);
		assertRecorded(before);

		before = startRecording();
		// Third case: pausing the activity must end the recording; resume restores the running
		// state for the next step and for close.
		live.pause();
		assertRecorded(before);
		live.resume();
	}

	/** A touch event of one or more fingers at the given x, y pairs. */
	static MotionEvent touch(int action, long time, float... xy) {
		// xy holds x, y pairs, so count is half its length and an odd trailing value is ignored;
		// touch(ACTION_MOVE, 20, 200, 100) is one finger at 200, 100.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		// Pointer ids run from 0 to count minus 1, each with pressure and size 1, and x and y
		// precision of 1.
		return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	PopupWindow popup(int button) {
		click(button);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup must be showing with a nonzero size; otherwise its content view is never
		// measured or clicked.
		assertTrue(popup.isShowing() && popup.getWidth() > 0 && popup.getHeight() > 0);
		return popup;
	}

	@Test
	public void controlsReachTheCamera() throws Exception {
		open();
		click(R.id.button_mirror);
		click(R.id.button_mirror_rl);
		waitFor(() -> sim.videoMode == 3);

		popup(R.id.button_QVGA).getContentView().findViewById(R.id.popup_quality_low).performClick();
		waitFor(() -> sim.quality == 4);
		popup(R.id.button_EMODE).getContentView().findViewById(R.id.popup_mode_night).performClick();
		waitFor(() -> sim.environment == 3);

		// presets: a long press saves the position, a tap goes back to it
		sim.pan = 5;
		click(R.id.button_preset);
		assertTrue(activity.findViewById(R.id.btn_preset_second).performLongClick());
		waitFor(() -> activity.getString(R.string.tips_preset_successful).equals(text(R.id.tvPresetTips)));
		// Pan is reset to 0, so reaching 5 again can only come from recalling the saved preset.
		sim.pan = 0;
		click(R.id.btn_preset_second);
		waitFor(() -> sim.pan == 5);

		click(R.id.button_cruise);
		click(R.id.btn_cruise_pan);
		waitFor(() -> sim.cruise == 1);
		click(R.id.button_cruise);
		click(R.id.btn_cruise_stop);
		waitFor(() -> sim.cruise == -1);

		// the levels the camera reports light their dots; a tapped dot sets the camera's level
		waitFor(() -> activity.findViewById(R.id.button_brightness).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.button_contrast).getVisibility() == View.VISIBLE);
		// Before any tap, the levels the camera reports must light the medium dots.
		assertTrue(lit(R.id.btn_brightness_medium) && lit(R.id.btn_contrst_medium));
		click(R.id.button_brightness);
		click(R.id.btn_brightness_highest);
		waitFor(() -> sim.brightness == 1);
		click(R.id.button_contrast);
		click(R.id.btn_contrst_low);
		waitFor(() -> sim.contrast == 4);

		// zoom button, swipe to turn, pinch to zoom the picture
		View zoomIn = activity.findViewById(R.id.button_zoomin);
		// Down and up 50 ms apart on the zoom-in button; the wait checks the first data byte of
		// the latest PTZ command, not just its arrival.
		zoomIn.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 5, 5));
		zoomIn.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 5, 5));
		waitFor(() -> sim.lastReceived(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND) != null
				&& sim.lastReceived(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND).data[0] == 23);
		View monitor = activity.findViewById(R.id.mVideoMonitor);
		// One finger moves from x 300 to x 50 at y 100, a 250-pixel leftward swipe over 40 ms; the
		// wait expects the camera's pan to reach 13.
		monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 300, 100));
		monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 200, 100));
		monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 50, 100));
		waitFor(() -> sim.pan == 13);
		monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 100));
		// A second finger joins at 120, 120 as pointer index 1, encoded in the action's index
		// bits; after ten moves the fingers sit at 50, 50 and 320, 320, spread apart, so the scale
		// label must leave 1.0X.
		monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 100, 120, 120));
		for (int i = 1; i <= 10; i++)
			monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10 + 20 * i, 100 - 5 * i, 100 - 5 * i, 120 + 20 * i, 120 + 20 * i));
		assertTrue(text(R.id.tvScale), !"1.0X".equals(text(R.id.tvScale)));
	}

	@Test
	public void switchesTheStreamRotatesAndReturnsItsChannel() throws Exception {
		// Two channels are set before open, so the CH button's popup lists them; child 1 is the
		// second channel.
		sim.channels = 2;
		open();
		waitFor(() -> activity.findViewById(R.id.CH_button).isEnabled());
		PopupWindow channels = popup(R.id.CH_button);
		((ViewGroup) channels.getContentView()).getChildAt(1).performClick();
		waitFor(() -> sim.received().stream().anyMatch(io -> io.type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START && io.channel == 1));
		// The label is one-based: channel 1 shows as CH2.
		assertEquals("CH2", text(R.id.CH_textview));
		// a flip reaches the channel on view
		click(R.id.button_mirror);
		click(R.id.button_mirror_rl);
		// Both the mode and the first byte of the last control of type 880 must show the flip made
		// while channel 1 is on view.
		waitFor(() -> sim.videoMode == 3 && sim.lastReceived(880).data[0] == 1);

		// A copy of the current configuration turned to landscape; the title, the toolbar and the
		// chosen channel must survive the change.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		live.configurationChange(landscape);
		assertEquals("Garage", text(R.id.tvTitle));
		assertNotNull(activity.findViewById(R.id.toolbar_layout));
		assertEquals("CH2", text(R.id.CH_textview));

		// Back finishes with RESULT_OK, and the extras report the current channel 1 and the
		// original index 0.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(UID, result.getStringExtra("dev_uid"));
		assertEquals(InitCamActivity.CameraList.get(0).getUUID(), result.getStringExtra("dev_uuid"));
		assertEquals(1, result.getIntExtra("camera_channel", -1));
		assertEquals(0, result.getIntExtra("OriginallyChannelIndex", -1));
	}

	@Test
	public void aLostConnectionShowsTheErrorDialogAndItsHelpLink() throws Exception {
		open();
		sim.setOnline(false);
		// Taking the camera offline must bring up the error dialog; its web button then starts an
		// ACTION_VIEW intent whose query ends with a negative error code.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.tutk.P2PCam264.Custom_Error_Dialog);
		Dialog error = ShadowDialog.getLatestDialog();
		error.findViewById(R.id.btnWeb).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().startsWith("https://error.camera-help.example/index.php?lang=en&code=-"));
	}

	void assertStatus(int code, int text, int background) throws InterruptedException {
		// The session code is fed straight to the activity for the first camera; the label text
		// and its background's resource must then match.
		activity.receiveSessionInfo(InitCamActivity.CameraList.get(0), code);
		waitFor(() -> activity.getString(text).equals(text(R.id.txtConnectionStatus)));
		assertEquals(background, shadowOf(activity.findViewById(R.id.txtConnectionStatus).getBackground()).getCreatedFromResId());
	}

	@Test
	public void statusCodesLevelsAndTheCodecRuleFollowTheCamera() throws Exception {
		// Set before open; the recording check at the end depends on this codec value.
		sim.videoCodec = 76;
		open();
		// session result codes: a late "connecting" does not overwrite "connected"
		assertStatus(1, R.string.connstus_connected, R.drawable.bg_online);
		assertStatus(3, R.string.connstus_disconnect, R.drawable.bg_offline);
		assertStatus(4, R.string.connstus_unknown_device, R.drawable.bg_offline);
		assertStatus(5, R.string.connstus_wrong_password, R.drawable.bg_offline);
		assertStatus(8, R.string.connstus_connection_failed, R.drawable.bg_offline);
		assertStatus(2, R.string.connstus_connected, R.drawable.bg_online);

		// levels: 1 is the highest dot, 5 the lowest, both ways
		waitFor(() -> activity.findViewById(R.id.button_brightness).getVisibility() == View.VISIBLE);
		click(R.id.button_brightness);
		click(R.id.btn_brightness_lowest);
		click(R.id.button_contrast);
		click(R.id.btn_contrst_high);
		waitFor(() -> sim.brightness == 5 && sim.contrast == 2);
		// Pause and resume make the activity query the camera again; more than one new control
		// after the count taken here shows the levels were re-read, and the dots must match what
		// was set.
		live.pause().resume();
		int asked = sim.received().size();
		waitFor(() -> sim.received().size() > asked + 1 && lit(R.id.btn_brightness_lowest) && lit(R.id.btn_contrst_high));
		assertTrue(!lit(R.id.btn_brightness_highest) && !lit(R.id.btn_contrst_low));

		// only H.264 and H.265 are recorded; the refused recording leaves the controls as they were
		click(R.id.button_recording);
		// The refusal is a toast; the recording layout stays hidden.
		assertEquals(activity.getString(R.string.recording_tips_format), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.layoutRecording).getVisibility());
		assertTrue(activity.findViewById(R.id.button_speaker).isClickable() && activity.findViewById(R.id.button_speaker).isEnabled());
	}

	@Test
	public void hintsAfter15SecondsWhenNothingDecodes() throws Exception {
		// A temporary file of ten copies of one 200-byte frame, its first five bytes set and the
		// rest filled with 0x55, is served as the camera's video with codec value 80.
		File video = File.createTempFile("undecodable", ".h265");
		video.deleteOnExit();
		byte[] frame = new byte[200];
		Arrays.fill(frame, (byte) 0x55);
		frame[0] = frame[1] = frame[2] = 0;
		frame[3] = 1;
		frame[4] = 0x65;
		try (FileOutputStream out = new FileOutputStream(video)) {
			for (int i = 0; i < 10; i++)
				out.write(frame);
		}
		sim.videoFile = video.getPath();
		sim.videoCodec = 80;
		// open(false) skips the wait for a resolution; the hint must arrive as a showing
		// Custom_Ok_Dialog carrying the play_h265_tips text.
		open(false);
		Thread.sleep(2000);
		String hint = activity.getString(R.string.play_h265_tips);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.tutk.P2PCam264.Custom_Ok_Dialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals(hint, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
	}
}
