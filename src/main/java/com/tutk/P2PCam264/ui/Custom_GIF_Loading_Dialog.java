/*
 * Not cancelable by the user, so the caller that shows it must also dismiss it.
 */
package com.tutk.P2PCam264.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

import com.upCam.Connect.R;

/** "Please wait" while the app asks a server. */
public class Custom_GIF_Loading_Dialog extends AlertDialog {

	public Custom_GIF_Loading_Dialog(Context context) {
		super(context);
		setView(LayoutInflater.from(context).inflate(R.layout.custom_gif_loading_dialog, null));
		setCancelable(false);
	}

	public void showDialog() {
		show();
	}
}
