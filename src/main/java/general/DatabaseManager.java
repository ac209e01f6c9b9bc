/*
 * Every method opens the database, does one insert, update or delete and closes it again through
 * try-with-resources, so no handle outlives a call. The three tables are created together on first
 * open; rows of device, snapshot and device_monitor are tied to a camera only by dev_uid, and the
 * removals here each clear one table by it.
 */
package general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: table device (the saved cameras, in the home grid's order by _id), table snapshot
 * (files taken of a camera) and table device_monitor (which camera channel a multi-view monitor shows).
 * Each write closes the database again; the callers keep no handle.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_SNAPSHOT = "snapshot";
	public static final String TABLE_DEVICE_MONITOR = "device_monitor";

	private static final String DB_NAME = "IOTCamViewer.db";
	private static final int DB_VERSION = 1;

	/** the push token (FCM registration id) */
	public static String s_GCM_token;
	public static int n_mainActivity_Status = 0;

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ask_format_sdcard defaults to 1, so a camera added by addDevice, which doesn't set it,
		// starts out asking.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, "
				+ "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, "
				+ "camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE " + TABLE_SNAPSHOT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, file_path TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_DEVICE_MONITOR + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, "
				+ "dev_channel INTEGER, monitor_index INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long addDevice(String dev_nickname, String dev_uid, String dev_name, String dev_pwd, String view_acc,
			String view_pwd, int event_notification, int camera_channel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", dev_nickname);
		values.put("dev_uid", dev_uid);
		values.put("dev_name", dev_name);
		values.put("dev_pwd", dev_pwd);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		values.put("event_notification", event_notification);
		values.put("camera_channel", camera_channel);
		try (SQLiteDatabase db = getWritableDatabase()) {
			// insert returns the new row's _id, or -1 if the insert failed.
			return db.insert(TABLE_DEVICE, null, values);
		}
	}

	/** Empties table device; the grid's reorder writes it again in the new order. */
	public void deleteTableDevice(Context context) {
		try (SQLiteDatabase db = getWritableDatabase()) {
			// A null where clause deletes every row.
			db.delete(TABLE_DEVICE, null, null);
		}
	}

	public void removeDeviceByUID(String uid) {
		try (SQLiteDatabase db = getWritableDatabase()) {
			// Removes every row with that uid, compared exactly.
			db.delete(TABLE_DEVICE, "dev_uid = ?", new String[] { uid });
		}
	}

	/** A snapshot file taken of the camera, so that the camera's delete removes it too. */
	public long addSnapshot(String dev_uid, String file_path, long time) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", dev_uid);
		values.put("file_path", file_path);
		values.put("time", time);
		try (SQLiteDatabase db = getWritableDatabase()) {
			return db.insert(TABLE_SNAPSHOT, null, values);
		}
	}

	public void removeSnapshotByUID(String uid) {
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.delete(TABLE_SNAPSHOT, "dev_uid = ?", new String[] { uid });
		}
	}

	public void updateDeviceAskFormatSDCardByUID(String uid, boolean ask) {
		ContentValues values = new ContentValues();
		values.put("ask_format_sdcard", ask ? 1 : 0);
		try (SQLiteDatabase db = getWritableDatabase()) {
			// Changes every row with that uid.
			db.update(TABLE_DEVICE, values, "dev_uid = ?", new String[] { uid });
		}
	}

	/** The camera's name and view login as its settings screen saved them. */
	public void updateDeviceInfoByUID(String uid, String dev_nickname, String view_acc, String view_pwd) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", dev_nickname);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.update(TABLE_DEVICE, values, "dev_uid = ?", new String[] { uid });
		}
	}

	public void add_Device_Channel_Allocation_To_MonitorByUID(String uid, int channel, int monitorIndex) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("dev_channel", channel);
		values.put("monitor_index", monitorIndex);
		try (SQLiteDatabase db = getWritableDatabase()) {
			// No check for an existing mapping, so the same one added twice gives two rows.
			db.insert(TABLE_DEVICE_MONITOR, null, values);
		}
	}

	/** A null uid (a monitor whose mapping was already replaced) has nothing left to remove. */
	public void remove_Device_Channel_Allocation_To_MonitorByUID(String uid, int channel, int monitorIndex) {
		if (uid == null)
			return;
		try (SQLiteDatabase db = getWritableDatabase()) {
			// The numbers are bound as text; SQLite applies the integer columns' affinity to them,
			// so "3" matches a stored 3, and every matching row is deleted.
			db.delete(TABLE_DEVICE_MONITOR, "dev_uid = ? AND dev_channel = ? AND monitor_index = ?",
					new String[] { uid, String.valueOf(channel), String.valueOf(monitorIndex) });
		}
	}
}
