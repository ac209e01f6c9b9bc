/*
 * One button toggles the link: when a token is stored it is removed, otherwise DropboxSignIn's
 * result is stored. showState then reads the stored token again, so the label and button text
 * always follow what prefs hold.
 */
package com.tutk.P2PCam264.onDropbox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.upCam.Connect.R;

import dropbox.DropboxSignIn;

/** Links a Dropbox account for the recordings, or unlinks it; the account's token is kept in prefs "Dropbox". */
public class LinkDropBoxActivity extends Activity {

	private SharedPreferences preferences;
	private TextView stateText;
	private Button linkButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_dropbox);

		Toolbar toolbar = findViewById(R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.bar_text)).setText(getText(R.string.txt_menu_dropbox));
		preferences = getSharedPreferences("Dropbox", MODE_PRIVATE);
		stateText = findViewById(R.id.tvDropboxState);
		linkButton = findViewById(R.id.btnDropboxLink);
		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// commit writes at once, so showState right after sees the change.
				if (isLinked())
					preferences.edit().remove("access_token").commit();
				else
					preferences.edit().putString("access_token", DropboxSignIn.signIn(LinkDropBoxActivity.this)).commit();
				showState();
			}
		});
		showState();
	}

	private boolean isLinked() {
		// A null from signIn is stored as a removal, so the state stays not linked.
		return preferences.getString("access_token", null) != null;
	}

	private void showState() {
		stateText.setText(isLinked() ? R.string.txt_dropbox_linked : R.string.txt_dropbox_not_linked);
		linkButton.setText(isLinked() ? R.string.txt_dropbox_unlink : R.string.txt_dropbox_link);
	}
}
