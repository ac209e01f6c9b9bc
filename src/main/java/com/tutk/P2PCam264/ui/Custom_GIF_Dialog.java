/*
 * Builds the dialog from its layout and wires each of the three buttons to close it and then call
 * its matching listener method; showDialog only shows it.
 */
package com.tutk.P2PCam264.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.upCam.Connect.R;

/** The rating prompt: rate now, ask me later, or don't ask again. Each button closes it, then tells the listener. */
public class Custom_GIF_Dialog extends AlertDialog {

	private DialogListener dialogListener;

	public Custom_GIF_Dialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.custom_gif_dialog, null);
		setView(view);
		// Back and outside taps don't close it; only the three buttons do.
		setCancelable(false);

		view.findViewById(R.id.btnRateNow).setOnClickListener(v -> {
			// Dismissed first, so the listener may show another screen or dialog; with no listener
			// a tap only closes it.
			dismiss();
			if (dialogListener != null)
				dialogListener.clickNow();
		});
		view.findViewById(R.id.btnAskMe).setOnClickListener(v -> {
			dismiss();
			if (dialogListener != null)
				dialogListener.clickAskMe();
		});
		view.findViewById(R.id.btnDoNotAsk).setOnClickListener(v -> {
			dismiss();
			if (dialogListener != null)
				dialogListener.clickDoNotAsk();
		});
	}

	public void setDialogListener(DialogListener listener) {
		dialogListener = listener;
	}

	public void showDialog() {
		show();
	}

	public interface DialogListener {
		void clickNow();

		void clickAskMe();

		void clickDoNotAsk();
	}
}
