package general;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvedor.push.GoogleFcmPush;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import push.TPNSManager;

/**
 * Unmaps (type 1) or maps (type 2) one camera on every push server of mDonameArray, counting each
 * server's successes in its doname_Object, then tells the callback on the main thread: success when
 * every server took the command.
 */
public class ThreadTPNS extends Thread {

	public static ArrayList<doname_Object> mDonameArray = new ArrayList<>();

	private static final OkHttpClient client = new OkHttpClient();

	private final Context context;
	private final String uid;
	private final int type;
	private OnTPNSCallback callback;

	public ThreadTPNS(Context context, String uid, int type) {
		this.context = context.getApplicationContext();
		this.uid = uid;
		this.type = type;
	}

	public void setOnTPNSCallback(OnTPNSCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		String cmd = (type == 1) ? "rm_mapping" : "mapping";
		boolean allDone = true;
		for (doname_Object server : mDonameArray) {
			// the setting named after the server points it elsewhere, e.g. at a local stand-in
			String url = System.getProperty(server.domain, "http://" + server.domain) + "/tpns?cmd=" + cmd
					+ "&os=android&appid=" + GoogleFcmPush.GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&uid=" + uid;
			boolean done = false;
			try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
				done = response.isSuccessful();
			} catch (Exception e) {
				LogUtils.E("ThreadTPNS", cmd + " " + server.domain + " failed: " + e);
			}
			if (done) {
				if (type == 1)
					server.unMapping++;
				else
					server.okMapping++;
			}
			allDone &= done;
		}

		final boolean success = allDone;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (callback == null)
				return;
			if (type == 1) {
				if (success)
					callback.unMapping_success();
				else
					callback.unMapping_fail();
			} else {
				if (success)
					callback.Mapping_success();
				else
					callback.Mapping_fail();
			}
		});
	}

	public interface OnTPNSCallback {
		void unMapping_fail();

		void unMapping_success();

		void Mapping_success();

		void Mapping_fail();
	}
}
