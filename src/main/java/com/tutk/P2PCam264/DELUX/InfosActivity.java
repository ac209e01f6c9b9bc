/*
 * Shows a fixed information page: it inflates infos_activity and sets the toolbar title from
 * txt_menu_infos.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.upCam.Connect.R;

/** The app's information page (side menu). */
public class InfosActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infos_activity);

		// The title text view sits inside the toolbar layout, so it is looked up from the toolbar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.bar_text)).setText(getText(R.string.txt_menu_infos));
	}
}
