/*
 * Holds the push server's base address, this install's persistent id and its language, and the
 * local-database lookups for incoming pushes. Callers append commands to URL and add the id from
 * getUDID. showNotificationCam reads the camera's nickname and notification setting from table
 * device before posting one notification per camera.
 */
package push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import com.tutk.P2PCam264.DELUX.NewMultiViewActivity;
import com.upCam.Connect.R;

import general.DatabaseManager;

import java.util.Locale;
import java.util.UUID;

/** The push server's address and what the app tells it about this phone. */
public class TPNSManager {

	/**
	 * Command address of the push server; the commands are appended to it. The setting (system property)
	 * named after the server points it elsewhere, e.g. at a local stand-in.
	 */
	public static String URL = System.getProperty("iospush1.vendor.example", "http://iospush1.vendor.example") + "/tpns?";

	/** This installation's id at the push server, made on first use. */
	public static String getUDID(Context context) {
		SharedPreferences settings = context.getSharedPreferences("TPNS", Context.MODE_PRIVATE);
		String udid = settings.getString("udid", null);
		if (udid == null) {
			// Made once and saved: the 32 hex digits of a random UUID without dashes; commit
			// writes synchronously, so later calls read the same id.
			udid = UUID.randomUUID().toString().replace("-", "");
			settings.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** Whether the camera is saved on this phone (table device); works before the home screen has loaded it. */
	public static boolean isUIDExist(Context context, String uid) {
		// Each call opens the database again; the cursor is closed by try-with-resources.
		try (Cursor c = new DatabaseManager(context).getReadableDatabase().query("device", new String[] { "_id" },
				"dev_uid = ?", new String[] { uid }, null, null, null)) {
			return c.getCount() > 0;
		}
	}

	/**
	 * A camera's push as a notification, one per camera, with the camera's notification defaults
	 * (event_notification 0 lights, 1 sound, 2 vibrate, else all); a tap opens the home screen with
	 * "dev_uid", which opens that camera's live view.
	 */
	public static void showNotificationCam(Context context, String uid, String alert, String eventType, double battery) {
		String name = uid;
		// A camera missing from table device keeps its UID as the name and -1, which gives
		// DEFAULT_ALL.
		int state = -1;
		try (Cursor c = new DatabaseManager(context).getReadableDatabase().query("device",
				new String[] { "dev_nickname", "event_notification" }, "dev_uid = ?", new String[] { uid }, null, null, null)) {
			if (c.moveToFirst()) {
				name = c.getString(0);
				state = c.getInt(1);
			}
		}
		Intent intent = new Intent(context, NewMultiViewActivity.class).putExtra("dev_uid", uid);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		String title = context.getString(R.string.ntfIncomingEvent, name);
		Notification.Builder builder = new Notification.Builder(context)
				.setContentIntent(PendingIntent.getActivity(context, uid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(R.drawable.ic_push_s)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_push))
				.setTicker(title).setContentTitle(title).setContentText(alert).setAutoCancel(true)
				.setDefaults(state == 0 ? Notification.DEFAULT_LIGHTS : state == 1 ? Notification.DEFAULT_SOUND
						: state == 2 ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(uid.hashCode(), builder.build());
	}
}
