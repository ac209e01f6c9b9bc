/*
 * Drives the launcher activity, NewMultiViewActivity, under Robolectric for the tests. start
 * writes the given cameras into the app database and, once per JVM, builds two push servers and a
 * rating server, mapping the app's lookup keys to their addresses in system properties. It then
 * sets up the activity. Instance methods find grid rows by adapter position, scrolling them into
 * view if needed, and act on them with synthetic touches, clicks and surface callbacks, while
 * waitFor pumps the main looper between checks. Static helpers read the database directly, and
 * close must run after each test to tear the activity down.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tutk.IOTC.VideoMonitor;
import com.tutk.P2PCam264.LiveViewActivity;
import com.tutk.P2PCam264.MyApplication;
import com.tutk.widget.SPUtils;
import com.upCam.Connect.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import general.DatabaseManager;
import general.ThreadTPNS;
import localserver.PushServer;
import localserver.RatingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Test helper: the launcher started with cameras saved in its database (each also a simulated camera),
 * its push servers and rating server pointed at local stand-ins.
 */
class HomeScreen {
	/**
	 * Shared by every HomeScreen in the JVM: created on the first start and never replaced, so
	 * later tests reuse the same servers and addresses.
	 */
	static PushServer pushA, pushB;
	static RatingServer rating;

	final ActivityController<NewMultiViewActivity> controller;
	final NewMultiViewActivity activity;
	final RecyclerView grid;

	/** Saves the cameras (uid, password, name, ...) in the app's database and starts the launcher. */
	static HomeScreen start(String... cameras) throws IOException {
		// rating serves as the once-only flag; all three servers are built together, so a non-null
		// rating means pushA and pushB exist too.
		if (rating == null) {
			pushA = new PushServer(0);
			pushB = new PushServer(0);
			rating = new RatingServer(0, true);
			System.setProperty("iospush1.vendor.example", pushA.address());
			System.setProperty("appinfo.vendor.example", rating.address());
		}
		// Cleared on every start because returnFromLiveView sets this static to true, and the
		// value would otherwise carry into the next launch.
		MyApplication.isShow = false;
		// the phone's H.264 decoder (the rows decode through MediaCodec): hands each frame on
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
		// The try-with-resources closes this database handle before the activity is built and
		// opens its own.
		try (DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication())) {
			// cameras is read in triples of uid, password, name; for example start(UID, "1234",
			// "Garage") adds one device named Garage. A length not divisible by three throws
			// ArrayIndexOutOfBoundsException on the last partial group.
			for (int i = 0; i < cameras.length; i += 3)
				db.addDevice(cameras[i + 2], cameras[i], "", "", "admin", cameras[i + 1], 3, 0);
		}
		return new HomeScreen();
	}

	private HomeScreen() {
		// setup() runs the activity through create, start and resume and makes it visible, so
		// findViewById on the next lines finds the inflated grid.
		controller = Robolectric.buildActivity(NewMultiViewActivity.class).setup();
		activity = controller.get();
		grid = activity.findViewById(R.id.recycler_view);
		// Reads the first two entries of ThreadTPNS.mDonameArray, so the list must hold at least
		// two; each domain gets its own push server's address.
		System.setProperty(ThreadTPNS.mDonameArray.get(0).domain, pushA.address());
		System.setProperty(ThreadTPNS.mDonameArray.get(1).domain, pushB.address());
	}

	/**
	 * Up to 400 rounds, each advancing the main looper's clock 50 ms and then sleeping 50 ms of
	 * real time so background threads can progress: about 20 s of each before the timeout. The
	 * condition is first checked only after an idle, so queued work always runs first.
	 */
	void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The row at this position, scrolled into view. */
	View row(int position) {
		// Null only when the position is still unbound after one scroll and idle, such as a
		// position past the adapter's end; status passes that null on so waitFor keeps polling,
		// while name and the touch helpers throw NullPointerException.
		RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
		if (holder == null) {
			grid.scrollToPosition(position);
			shadowOf(Looper.getMainLooper()).idle();
			holder = grid.findViewHolderForAdapterPosition(position);
		}
		return holder == null ? null : holder.itemView;
	}

	String status(int position) {
		View row = row(position);
		return row == null ? null : ((TextView) row.findViewById(R.id.tv_status)).getText().toString();
	}

	String name(int position) {
		return ((TextView) row(position).findViewById(R.id.tv_name)).getText().toString();
	}

	void waitForStatus(int position, int statusRes) {
		// The resource is resolved once; the wait also ends at once if the row already shows the
		// text.
		String wanted = activity.getString(statusRes);
		waitFor(() -> wanted.equals(status(position)));
	}

	/** The display gives the row's video its surface (Robolectric has no compositor to do it). */
	void showSurface(int position) {
		VideoMonitor monitor = row(position).findViewById(R.id.video_monitor);
		SurfaceTexture texture = new SurfaceTexture(0);
		monitor.setSurfaceTexture(texture);
		// The listener is called by hand with a 320 by 240 size right after the texture is set,
		// since nothing in the test invokes it.
		monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
	}

	/** A finger's tap on the row's video. */
	void tapVideo(int position) {
		View monitor = row(position).findViewById(R.id.video_monitor);
		// Down and up 10 ms apart at the same point, so the view sees a short tap rather than a
		// long press.
		monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		monitor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A long-press drag of one row onto another's place. */
	void drag(int from, int to) {
		// The helper is looked up among the grid's item decorations; if none is attached, helper
		// stays null and startDrag throws.
		ItemTouchHelper helper = null;
		for (int i = 0; i < grid.getItemDecorationCount(); i++)
			if (grid.getItemDecorationAt(i) instanceof ItemTouchHelper)
				helper = (ItemTouchHelper) grid.getItemDecorationAt(i);
		View source = row(from);
		// The touch starts at the source row's centre; dy is the distance from its top to the
		// target row's top, so dragging to a later row gives a positive dy.
		float x = source.getWidth() / 2f, y = source.getTop() + source.getHeight() / 2f;
		float dy = row(to).getTop() - source.getTop();
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The drag is started on the source holder without waiting for a long press; a one-pixel
		// move precedes the full jump, and the one-second idle lets the move and the adapter's
		// reaction run.
		helper.startDrag(grid.getChildViewHolder(source));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + 1, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Clicks a side-menu entry and returns the screen it opened. */
	Intent openFromMenu(int id, Class<?> screen) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity consumes the recorded intent; if the click started nothing it
		// returns null and getComponent throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Back from live view after it showed a frame. */
	void returnFromLiveView() {
		tapVideo(0);
		Intent liveView = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Set before the result arrives, so the activity's result handling sees it as true.
		MyApplication.isShow = true;
		shadowOf(activity).receiveResult(liveView, Activity.RESULT_OK, new Intent());
	}

	/** The rating prompt's conditions met: the third launch, the first one three days ago. */
	static void makeRatingDue(Context context) {
		SPUtils.put(context, "startUpTime", 3);
		// 3 * 24 * 3600 * 1000L is 259,200,000 ms before now; the long literal keeps the product
		// from overflowing int.
		SPUtils.put(context, "isFirstTime", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
	}

	/** Taps the row's video and starts the live view with the intent it sent (the home screen goes to the background). */
	ActivityController<LiveViewActivity> openLiveView(int position) {
		tapVideo(position);
		// Paused and stopped before the live view is built, so only one of the two activities is
		// resumed at a time.
		controller.pause().stop();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LiveViewActivity.class, intent).setup();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static int count(Context context, String table, String uid) {
		try (DatabaseManager db = new DatabaseManager(context); Cursor c = db.getReadableDatabase().query(table, null,
				uid == null ? null : "dev_uid = ?", uid == null ? null : new String[] { uid }, null, null, null)) {
			return c.getCount();
		}
	}

	static List<String> savedNames(Context context) {
		List<String> names = new ArrayList<>();
		try (DatabaseManager db = new DatabaseManager(context); Cursor c = db.getReadableDatabase().query("device", new String[] { "dev_nickname" },
				null, null, null, null, "_id")) {
			while (c.moveToNext())
				names.add(c.getString(0));
		}
		return names;
	}

	static int askFormat(Context context, String uid) {
		try (DatabaseManager db = new DatabaseManager(context); Cursor c = db.getReadableDatabase().query("device", new String[] { "ask_format_sdcard" },
				"dev_uid = ?", new String[] { uid }, null, null, null)) {
			// The result of moveToFirst is ignored: with no row for uid, getInt throws.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	void close() {
		// Destroys the activity; the controller cannot be driven again afterwards.
		controller.pause().stop().destroy();
	}
}
