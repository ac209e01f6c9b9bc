/*
 * main fills in a default simulated camera unless simcam.cameras is already set, runs the nested
 * Start class through JUnit, prints failure traces and exits with 0 on success or 1 otherwise.
 * Start saves that camera in the database, builds the launcher, waits until the first row leaves
 * the connecting status, then prints every row.
 */
package com.tutk.P2PCam264;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.P2PCam264.DELUX.NewMultiViewActivity;
import com.upCam.Connect.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;

import general.DatabaseManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not a test): starts the app under Robolectric, its Application and then the launcher,
 * with one simulated camera saved in the database, and prints each row of the home screen.
 * Run: mvn -B -q -Pstart test-compile exec:exec
 */
public class StartExample {

	public static void main(String[] args) {
		// Set only when absent, so a camera list passed with -D on the command line wins.
		if (System.getProperty("simcam.cameras") == null)
			System.setProperty("simcam.cameras", "uid=SIMCAM00000000000001,password=1234,name=Garage");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start {
		@Test
		public void start() throws InterruptedException {
			// the phone's H.264 decoder (the rows decode through MediaCodec): hands each frame on
			ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
			new DatabaseManager(RuntimeEnvironment.getApplication())
					.addDevice("Garage", "SIMCAM00000000000001", "", "", "admin", "1234", 3, 0);
			ActivityController<NewMultiViewActivity> controller = Robolectric.buildActivity(NewMultiViewActivity.class).setup();
			RecyclerView grid = controller.get().findViewById(R.id.recycler_view);
			String connecting = controller.get().getString(R.string.connstus_connecting);
			// At most 100 rounds, about 20 seconds in all, before the rows print anyway. idleFor
			// advances the main looper's clock for its timers, and the real sleep lets connection
			// threads run.
			for (int i = 0; i < 100 && (grid.getChildCount() == 0 || connecting.equals(status(grid, 0))); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			for (int i = 0; i < grid.getChildCount(); i++) {
				TextView name = grid.getChildAt(i).findViewById(R.id.tv_name);
				System.out.println(name.getText() + ": " + status(grid, i));
			}
			controller.pause().stop().destroy();
		}

		private static String status(RecyclerView grid, int row) {
			return ((TextView) grid.getChildAt(row).findViewById(R.id.tv_status)).getText().toString();
		}
	}
}
