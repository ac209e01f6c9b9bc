/*
 * Sends one push-server command to every server in the shared mDonameArray from a worker thread,
 * then posts the combined outcome to the main thread. run builds the command from type and calls
 * send for each server in turn. It bumps that server's counter on success and reports success only
 * if all servers took the command. sync reuses send to push the whole list of notifying cameras,
 * blocking its caller.
 */
package general;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.evvedor.push.GoogleFcmPush;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import push.TPNSManager;

/**
 * Unmaps (type 1) or maps (type 2) one camera on every push server of mDonameArray, counting each
 * server's successes in its doname_Object, then tells the callback on the main thread: success when
 * every server took the command. Type 0 registers this phone's push token (DatabaseManager.s_GCM_token).
 */
public class ThreadTPNS extends Thread {

	/**
	 * Shared by every instance and read without a lock; run bumps each entry's unMapping or
	 * okMapping counter.
	 */
	public static ArrayList<doname_Object> mDonameArray = new ArrayList<>();

	private static final OkHttpClient client = new OkHttpClient();

	private final Context context;
	private final String uid;
	private final int type;
	private OnTPNSCallback callback;

	public ThreadTPNS(Context context, String uid, int type) {
		// Keeps the application context, so a thread that outlives its screen holds no activity.
		this.context = context.getApplicationContext();
		this.uid = uid;
		this.type = type;
	}

	/** The add screen's form (AddDeviceActivity); what its flag tells is not known from the callers, so it changes nothing. */
	public ThreadTPNS(Context context, String uid, int type, boolean flag) {
		this(context, uid, type);
	}

	public ThreadTPNS(Context context) {
		this(context, null, 0);
	}

	/**
	 * Leaves context null; sync uses the context passed to it instead.
	 */
	public ThreadTPNS() {
		this.context = null;
		this.uid = null;
		this.type = 0;
	}

	/**
	 * Replaces this phone's cameras on every push server with the saved ones that notify (mapsync, as
	 * GoogleFcmPush.syncMapping), on the caller's thread.
	 */
	public void sync(Context context) {
		JSONArray uids = new JSONArray();
		try {
			// Only cameras with EventNotification 3 are listed; with none, the map is an empty
			// JSON array.
			for (DeviceInfo d : InitCamActivity.DeviceList)
				if (d.EventNotification == 3)
					uids.put(new JSONObject().put("uid", d.UID));
		} catch (JSONException e) {
			LogUtils.E("ThreadTPNS", "mapsync: " + e);
		}
		// NO_WRAP keeps the Base64 text on one line for the query; e.g. a single camera X gives
		// the encoding of [{"uid":"X"}].
		String map = Base64.encodeToString(uids.toString().getBytes(), Base64.NO_WRAP);
		for (doname_Object server : mDonameArray)
			send(context, server, "mapsync&map=" + map);
	}

	public void setOnTPNSCallback(OnTPNSCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		// Type 0 registers the token; type 1 sends rm_mapping and any other value sends mapping,
		// both with the uid.
		String cmd = (type == 0) ? "client&lang=" + TPNSManager.getLanguage() + "&token=" + DatabaseManager.s_GCM_token + "&dev=0"
				: ((type == 1) ? "rm_mapping" : "mapping") + "&uid=" + uid;
		boolean allDone = true;
		for (doname_Object server : mDonameArray) {
			// send runs before the &=, so every server is tried even after one has failed.
			boolean done = send(context, server, cmd);
			if (done && type != 0) {
				if (type == 1)
					server.unMapping++;
				else
					server.okMapping++;
			}
			// With an empty mDonameArray nothing is sent and the outcome is success.
			allDone &= done;
		}

		final boolean success = allDone;
		// callback is read only when the post runs; types 0 and 2 both report through
		// Mapping_success or Mapping_fail.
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

	/** One command (cmd and its own parameters) to one push server; whether the server took it. */
	private static boolean send(Context context, doname_Object server, String cmd) {
		// the setting named after the server points it elsewhere, e.g. at a local stand-in
		String url = System.getProperty(server.domain, "http://" + server.domain) + "/tpns?cmd=" + cmd
				+ "&os=android&appid=" + GoogleFcmPush.GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context);
		// This is a blocking call on the caller's thread; the response is closed afterwards, and a
		// non-2xx status or any exception gives false.
		try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
			return response.isSuccessful();
		} catch (Exception e) {
			LogUtils.E("ThreadTPNS", cmd + " " + server.domain + " failed: " + e);
			return false;
		}
	}

	public interface OnTPNSCallback {
		void unMapping_fail();

		void unMapping_success();

		void Mapping_success();

		void Mapping_fail();
	}
}
