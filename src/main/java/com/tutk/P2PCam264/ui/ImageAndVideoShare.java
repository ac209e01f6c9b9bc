package com.tutk.P2PCam264.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAndVideoShare {

	/** Offers the files to the apps that can send them (kind: "image" or "video"). */
	public static void sendMultiple(Context context, String kind, String title, String text, List<String> paths, String mimeType) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : paths) {
			uris.add(Uri.fromFile(new File(path)));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(mimeType);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, title));
	}
}
