/*
 * Tests the gallery that lists one camera's snapshots and recordings grouped by day, using real
 * files written where live view would save them. Each test creates files with chosen time stamps
 * and opens the gallery with the extras the home screen passes. It then reads the results back
 * from views: the day list, each day's grid or list, and the screens a tap starts. The helpers
 * idle the main looper before reading rows, so posted work has reached the views. Result code 500
 * from the pager or the player makes the gallery rescan storage; two tests show this with a file
 * added after the gallery opened.
 */
package com.tutk.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tutk.P2PCam264.DELUX.LiveViewTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.image.ImagePagerActivity;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NewsGridViewGalleryActivityTest {
	private static final String UID = "GALLERY0000000001";
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every path below comes from StoragePathUtils, so it is set up with the application
		// before each test.
		StoragePathUtils.init(app);
	}

	/** A snapshot where live view saves one, its time stamp (yyyyMMdd_HHmmss) set to the given one. */
	private File snapshot(String stamp) throws IOException {
		return snapshot(0, stamp);
	}

	private File snapshot(int channel, String stamp) throws IOException {
		// The real path carries the current time as yyyyMMdd_HHmmss, and the regex swaps in the
		// chosen stamp; for example, 20240102_230000 files the picture under 2 January at 11:00PM.
		File file = new File(StoragePathUtils.getPrivateSnapshotPath(UID, channel).replaceAll("\\d{8}_\\d{6}", stamp));
		FileOutputStream out = new FileOutputStream(file);
		// A real 16 by 9 JPEG, so thumbnails decode unless a test arranges otherwise.
		Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return file;
	}

	/** A recording where live view saves one; the player here is a shadow, so its bytes are not read. */
	private File recording(String stamp) throws IOException {
		// The same stamp swap as for snapshots, applied to the recording path of channel 0.
		File file = new File(StoragePathUtils.getPrivateRecordPath(UID, 0).replaceAll("\\d{8}_\\d{6}", stamp));
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		out.close();
		return file;
	}

	/** The gallery as the home screen's photo button opens it (NewMultiViewActivity.btn_photo_click). */
	private NewsGridViewGalleryActivity open() {
		Intent intent = new Intent(app, NewsGridViewGalleryActivity.class)
				.putExtra("snap", UID)
				.putExtra("images_path", StoragePathUtils.getPrivateSnapshotAllPath(UID))
				.putExtra("videos_path", StoragePathUtils.getPrivateRecordAllPath(UID));
		return Robolectric.buildActivity(NewsGridViewGalleryActivity.class, intent).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewGroup row(Activity gallery, int day) {
		idle();
		// Day rows are children of the day list with the newest day at index 0; getChildAt reaches
		// only rows that have been laid out.
		return (ViewGroup) ((ListView) gallery.findViewById(R.id.list_ch)).getChildAt(day);
	}

	private static GridView grid(Activity gallery, int day) {
		// Each day's grid is the second child of the layout that holds the day's date label.
		return (GridView) ((ViewGroup) row(gallery, day).findViewById(R.id.txtChannel).getParent()).getChildAt(1);
	}

	private static View cell(Activity gallery, int day, int i) {
		return grid(gallery, day).getChildAt(i);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void confirm() {
		// Presses OK on the newest dialog, then lets its posted work run.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		idle();
	}

	private static String dayText(Activity gallery, int day) {
		return ((TextView) row(gallery, day).findViewById(R.id.txtChannel)).getText().toString();
	}

	private static String timeText(View cell) {
		return ((TextView) cell.findViewById(R.id.text_time)).getText().toString();
	}

	@Test
	public void snapshotsAndRecordingsAppearUnderTheirDay_newestFirst() throws IOException {
		snapshot("20240101_000100");
		snapshot("20240102_120500");
		recording("20240102_093000");
		snapshot("20240102_230000");
		snapshot("20240102_070000");    // a second row of the day's grid
		NewsGridViewGalleryActivity gallery = open();

		assertEquals(2, ((ListView) gallery.findViewById(R.id.list_ch)).getAdapter().getCount());
		assertEquals("2024/01/02", dayText(gallery, 0));
		assertEquals(4, grid(gallery, 0).getChildCount());
		assertEquals("11:00PM", timeText(cell(gallery, 0, 0)));
		assertEquals("12:05PM", timeText(cell(gallery, 0, 1)));
		assertEquals("9:30AM", timeText(cell(gallery, 0, 2)));
		assertEquals("7:00AM", timeText(cell(gallery, 0, 3)));
		assertEquals("2024/01/01", dayText(gallery, 1));
		assertEquals("12:01AM", timeText(cell(gallery, 1, 0)));
	}

	@Test
	public void snapshotsOfOneSecondOnTwoChannelsBothShow() throws IOException {
		// The two files share one time stamp and differ only by channel, so a tap on each cell
		// must yield both paths.
		File first = snapshot(0, "20240102_120500");
		File second = snapshot(1, "20240102_120500");
		NewsGridViewGalleryActivity gallery = open();
		cell(gallery, 0, 0).findViewById(R.id.video_image).performClick();
		cell(gallery, 0, 1).findViewById(R.id.video_image).performClick();

		Set<String> shown = new HashSet<>();
		// The start order is not asserted, so the two paths are gathered in a set.
		shown.add(shadowOf(gallery).getNextStartedActivity().getStringExtra("image_index"));
		shown.add(shadowOf(gallery).getNextStartedActivity().getStringExtra("image_index"));
		assertEquals(new HashSet<>(Arrays.asList(first.getPath(), second.getPath())), shown);
	}

	@Test
	public void aDayWhoseOnlyPhotoDoesNotDecodeStillShowsInBothTabs() throws IOException {
		ShadowBitmapFactory.setAllowInvalidImageData(false);    // a file that is no picture decodes to null
		new FileOutputStream(snapshot("20240102_120500")).close();    // truncated to nothing
		NewsGridViewGalleryActivity gallery = open();

		// The undecodable photo still gets its cell in the grid and its row in the list tab.
		assertEquals(1, grid(gallery, 0).getChildCount());
		click(gallery, R.id.bar_btn_video);
		assertEquals(1, ((ListView) row(gallery, 0).findViewById(R.id.list_view)).getChildCount());
	}

	@Test
	public void deletingWhileThumbnailsAreBuiltBreaksNoPass() throws Exception {
		recording("20240102_093000");
		recording("20240102_100000");
		// Each thread that asks the media player for a recording's details is recorded and then
		// held at the latch until the test releases it.
		Set<Thread> passes = ConcurrentHashMap.newKeySet();
		CountDownLatch go = new CountDownLatch(1);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			passes.add(Thread.currentThread());
			try {
				go.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Once released, the recording reports a length of 1000 ms and no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on the thumbnail threads are collected here, so the final assertion
		// can fail and list them.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			NewsGridViewGalleryActivity gallery = open();
			waitFor(() -> passes.size() == 1);    // the first pass holds at the first recording
			// The delete happens while the first pass is blocked: selection mode on, the first
			// recording picked, delete confirmed; after that a second thread asks for media info.
			click(gallery, R.id.bar_right_btn);
			cell(gallery, 0, 0).findViewById(R.id.video_image).performClick();
			click(gallery, R.id.gridview_btn_delete);
			confirm();
			go.countDown();
			// Both passes must have finished after the release; comparing with an empty list
			// prints any crash they hit.
			waitFor(() -> passes.size() == 2 && passes.stream().noneMatch(Thread::isAlive));
		} finally {
			// Restored in finally, so later tests get the previous handler back even if a wait
			// fails.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void listTabShowsEachDayAsAFullList() throws IOException {
		snapshot("20240102_120500");
		recording("20240102_093000");
		NewsGridViewGalleryActivity gallery = open();
		click(gallery, R.id.bar_btn_video);

		// After the list tab is chosen, each day row holds a full ListView. The 12:05PM snapshot
		// comes first, so only the second row, the recording, shows the play mark.
		ListView day = (ListView) row(gallery, 0).findViewById(R.id.list_view);
		assertEquals(2, day.getChildCount());
		assertEquals(View.GONE, day.getChildAt(0).findViewById(R.id.video_play).getVisibility());
		assertEquals(View.VISIBLE, day.getChildAt(1).findViewById(R.id.video_play).getVisibility());
	}

	@Test
	public void tappedPhotoOpensThePagerThere_deletingThereRefreshesTheGallery() throws IOException {
		File older = snapshot("20240102_080000");
		snapshot("20240102_120500");
		NewsGridViewGalleryActivity gallery = open();
		// Cell 1 is the older 8:00AM photo, since 12:05PM sorts first; the pager must open on that
		// same index.
		cell(gallery, 0, 1).findViewById(R.id.video_image).performClick();

		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), started.getComponent().getClassName());
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, started).setup().get();
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());

		click(pager, R.id.btn_delete);
		confirm();
		assertFalse(older.exists());
		assertEquals(500, shadowOf(pager).getResultCode());

		snapshot("20240103_100000");    // a file that came after the gallery opened
		// Handing 500 back makes the gallery rescan: the file added later becomes day 0 as
		// 2024/01/03, and 2 January keeps only its 12:05PM photo.
		shadowOf(gallery).receiveResult(started, 500, null);
		assertEquals("2024/01/03", dayText(gallery, 0));
		assertEquals(1, grid(gallery, 1).getChildCount());
	}

	@Test
	public void tappedRecordingPlays_deletingThereRefreshesTheGallery() throws IOException {
		File video = recording("20240102_093000");
		snapshot("20240102_120500");
		NewsGridViewGalleryActivity gallery = open();
		// Cell 1 is the recording, which is older than the 12:05PM snapshot; the player gets its
		// path, starts at once and shows 2/2.
		cell(gallery, 0, 1).findViewById(R.id.video_image).performClick();

		Intent started = shadowOf(gallery).getNextStartedActivity();
		LocalPlaybackActivity player = Robolectric.buildActivity(LocalPlaybackActivity.class, started).setup().get();
		ShadowVideoView shadowVideo = shadowOf((VideoView) player.findViewById(R.id.video_view));
		assertEquals(video.getPath(), shadowVideo.getVideoPath());
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		assertEquals("2/2", ((TextView) player.findViewById(R.id.bar_text)).getText().toString());

		click(player, R.id.btn_delete);
		confirm();
		assertFalse(video.exists());
		assertEquals(500, shadowOf(player).getResultCode());
		assertTrue(player.isFinishing());

		// The player also reported 500 and closed itself; the refresh leaves one cell.
		shadowOf(gallery).receiveResult(started, 500, null);
		assertEquals(1, grid(gallery, 0).getChildCount());
	}

	@Test
	public void selectedPhotosAreSharedThroughTheFileProvider() throws IOException {
		File first = snapshot("20240102_080000");
		snapshot("20240102_120500");
		File third = snapshot("20240101_100000");
		NewsGridViewGalleryActivity gallery = open();
		// This button switches to selection mode, where taps tick cells instead of opening them.
		click(gallery, R.id.bar_right_btn);
		cell(gallery, 0, 1).findViewById(R.id.video_image).performClick();
		cell(gallery, 1, 0).findViewById(R.id.video_image).performClick();
		assertEquals(View.VISIBLE, cell(gallery, 0, 1).findViewById(R.id.video_image_check).getVisibility());
		click(gallery, R.id.gridview_btn_share);

		// The share goes out wrapped in a chooser, so the send intent is its EXTRA_INTENT. Both
		// picked photos go as FileProvider content URIs, and the ticks are cleared afterwards.
		Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/*", send.getType());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		for (Uri uri : streams) {
			assertEquals("com.upCam.Connect.fileprovider", uri.getAuthority());
			assertTrue(uri.getPath().endsWith(first.getName()) || uri.getPath().endsWith(third.getName()));
		}
		assertEquals(View.GONE, cell(gallery, 0, 1).findViewById(R.id.video_image_check).getVisibility());
	}

	@Test
	public void selectedFilesAreDeleted_andNoSelectionOutlivesDeleteCancelOrShare() throws IOException {
		File kept = snapshot("20240102_080000");
		File first = snapshot("20240102_120500");
		File second = recording("20240101_100000");
		NewsGridViewGalleryActivity gallery = open();
		click(gallery, R.id.bar_right_btn);
		// Picks the 12:05PM photo of 2 January and the only recording of 1 January, leaving the
		// 8:00AM photo.
		cell(gallery, 0, 0).findViewById(R.id.video_image).performClick();
		cell(gallery, 1, 0).findViewById(R.id.video_image).performClick();
		click(gallery, R.id.gridview_btn_delete);
		assertTrue(ShadowDialog.getLatestDialog() instanceof Custom_OkCancle_Dialog);
		confirm();

		assertFalse(first.exists());
		assertFalse(second.exists());
		assertTrue(kept.exists());
		// Deleting empties 1 January, which leaves one day with one cell, and the bottom action
		// bar goes away with selection mode.
		assertEquals(1, ((ListView) gallery.findViewById(R.id.list_ch)).getAdapter().getCount());
		assertEquals(1, grid(gallery, 0).getChildCount());
		assertEquals(View.GONE, gallery.findViewById(R.id.gridview_bottom).getVisibility());

		// nothing selected any more: delete and share only ask for a selection
		click(gallery, R.id.bar_right_btn);
		click(gallery, R.id.gridview_btn_share);
		assertTrue(ShadowDialog.getLatestDialog() instanceof Custom_Ok_Dialog);
		cell(gallery, 0, 0).findViewById(R.id.video_image).performClick();
		// A cell is ticked, then selection mode is left and entered again. Reset drops earlier
		// dialogs, so a one-button notice on delete shows that the tick did not survive the
		// cancel.
		click(gallery, R.id.bar_right_btn);    // cancel
		click(gallery, R.id.bar_right_btn);
		ShadowDialog.reset();
		click(gallery, R.id.gridview_btn_delete);
		assertTrue(ShadowDialog.getLatestDialog() instanceof Custom_Ok_Dialog);
		assertTrue(kept.exists());
	}

	@Test
	public void emptyGalleryShowsItsNotice_backLeaves() {
		NewsGridViewGalleryActivity gallery = open();

		assertEquals(View.GONE, gallery.findViewById(R.id.list_ch).getVisibility());
		// With no files the day list hides and the no-photos notice takes its place.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.layoutNull).getVisibility());
		assertEquals(gallery.getText(R.string.txt_no_photos), ((TextView) gallery.findViewById(R.id.txtNull)).getText());
		click(gallery, R.id.bar_btn);
		assertTrue(gallery.isFinishing());
	}
}
