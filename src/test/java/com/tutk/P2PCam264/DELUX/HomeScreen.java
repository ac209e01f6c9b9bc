package com.tutk.P2PCam264.DELUX;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.P2PCam264.MyApplication;
import com.upCam.Connect.R;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import general.DatabaseManager;
import general.ThreadTPNS;
import localserver.PushServer;
import localserver.RatingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the launcher started with cameras saved in its database (each also a simulated camera),
 * its push servers and rating server pointed at local stand-ins.
 */
class HomeScreen {
	static PushServer pushA, pushB;
	static RatingServer rating;

	final ActivityController<NewMultiViewActivity> controller;
	final NewMultiViewActivity activity;
	final RecyclerView grid;

	/** Saves the cameras (uid, password, name, ...) in the app's database and starts the launcher. */
	static HomeScreen start(String... cameras) throws IOException {
		if (rating == null) {
			pushA = new PushServer(0);
			pushB = new PushServer(0);
			rating = new RatingServer(0, true);
			System.setProperty("iospush1.vendor.example", pushA.address());
			System.setProperty("appinfo.vendor.example", rating.address());
		}
		MyApplication.isShow = false;
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		for (int i = 0; i < cameras.length; i += 3)
			db.addDevice(cameras[i + 2], cameras[i], "", "", "admin", cameras[i + 1], 3, 0);
		return new HomeScreen();
	}

	private HomeScreen() {
		controller = Robolectric.buildActivity(NewMultiViewActivity.class).setup();
		activity = controller.get();
		grid = activity.findViewById(R.id.recycler_view);
		System.setProperty(ThreadTPNS.mDonameArray.get(0).domain, pushA.address());
		System.setProperty(ThreadTPNS.mDonameArray.get(1).domain, pushB.address());
	}

	void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	View row(int position) {
		RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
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
		String wanted = activity.getString(statusRes);
		waitFor(() -> wanted.equals(status(position)));
	}

	/** A finger's tap on the row's video. */
	void tapVideo(int position) {
		View monitor = row(position).findViewById(R.id.video_monitor);
		monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		monitor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	void close() {
		controller.pause().stop().destroy();
	}
}
