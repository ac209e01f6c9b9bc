/*
 * Every path is built under root(type), which needs the Context that init stored; the directory
 * helpers create folders as they go, so a returned path's folder exists. The scan helpers hand a
 * finished file to the media store.
 */
package com.tutk.widget;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where a camera's files live, in the app's own storage:
 * snapshots <Snapshot>/<uid>/CH<n>/IMG_yyyyMMdd_HHmmss.jpg, recordings <Record>/<uid>/CH<n>/yyyyMMdd_HHmmss.mp4
 * (the names the gallery parses), and one still per camera for the home grid under <LiveView>.
 * The paths need the app's Context: the application hands it in with init() at its start.
 */
public class StoragePathUtils {

	/**
	 * Null until init runs; any path call before that throws NullPointerException.
	 */
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	private static File root(String type) {
		File dir = appContext.getExternalFilesDir(type);
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files folder is used then.
		return dir != null ? dir : new File(appContext.getFilesDir(), type);
	}

	private static String dir(File dir) {
		// Returns the path whether or not the folders could be made.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	private static String now() {
		// Second resolution: two files of one camera channel in the same second get the same name.
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	public static String getPrivateSnapshotAllPath(String uid) {
		return dir(new File(root("Snapshot"), uid));
	}

	public static String getPrivateRecordAllPath(String uid) {
		return dir(new File(root("Record"), uid));
	}

	public static String getPrivateLiveViewPath(String uid) {
		// One file per uid, so each new still replaces the previous one.
		return new File(dir(root("LiveView")), uid + ".jpg").getAbsolutePath();
	}

	public static String getPrivateSnapshotPath(String uid, int channel) {
		String dir = dir(new File(getPrivateSnapshotAllPath(uid), "CH" + channel));
		return new File(dir, "IMG_" + now() + ".jpg").getAbsolutePath();
	}

	public static String getPrivateRecordPath(String uid, int channel) {
		String dir = dir(new File(getPrivateRecordAllPath(uid), "CH" + channel));
		return new File(dir, now() + ".mp4").getAbsolutePath();
	}

	/** Hands a saved snapshot to the media store; false when the file was not written. */
	public static boolean saveImagesToPhotoAlbum(String uid, String path) {
		return scan(path, "image/jpeg");
	}

	public static boolean saveVideoToPhotoAlbum(String uid, String path) {
		return scan(path, "video/mp4");
	}

	private static boolean scan(String path, String mime) {
		// A missing or empty file gives false and nothing is scanned.
		if (path == null || !new File(path).isFile() || new File(path).length() == 0)
			return false;
		// The scan runs in the background with no callback, so true only means it was requested.
		MediaScannerConnection.scanFile(appContext, new String[] { path }, new String[] { mime }, null);
		return true;
	}
}
