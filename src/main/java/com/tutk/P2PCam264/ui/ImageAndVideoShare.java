/*
 * Turns file paths into content URIs and sends them in one ACTION_SEND_MULTIPLE through the system
 * chooser.
 */
package com.tutk.P2PCam264.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAndVideoShare {

	/**
	 * Offers the files to other apps in one share. They live in the app's own storage, so each
	 * goes out as a content URI of the app's FileProvider (authority "<package>.fileprovider")
	 * that the receiver may read.
	 */
	public static void sendMultiple(Context context, String kind, String title, String text, List<String> paths, String mimeType) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : paths) {
			// getUriForFile throws IllegalArgumentException for a file outside the provider's
			// configured paths, and no share is sent then.
			uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
		}
		// kind is only used in this log line.
		LogUtils.I("ImageAndVideoShare", "share " + uris.size() + " " + kind + " file(s)");
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(mimeType);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Without this flag the receiving app could not open the URIs.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, title));
	}
}
