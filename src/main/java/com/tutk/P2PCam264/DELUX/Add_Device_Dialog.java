/*
 * Shows the add-device layout as a dialog in a full-screen theme, with its window stretched to
 * fill the screen both ways.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import com.upCam.Connect.R;

public class Add_Device_Dialog extends Dialog {

	public Add_Device_Dialog(Context context) {
		super(context, R.style.ThemeDialogCustomFullScreen);
		setContentView(R.layout.add_device_dialog);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

}
