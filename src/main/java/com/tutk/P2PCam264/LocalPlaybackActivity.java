/*
 * Plays the video at the tapped position in a VideoView with the standard media controls, and
 * offers a delete button behind a confirmation dialog. The dialog reports back through ok() and
 * cancel(), which this activity registers as its listener just before showing it; ok() removes the
 * file and closes the screen.
 */
package com.tutk.P2PCam264;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.upCam.Connect.R;

import java.io.File;

/**
 * Plays one recording from the gallery. "videos" is the gallery's whole day, photos included,
 * "position" the tapped entry in it and "size" the day's count. Deleting the recording sets
 * result 500, on which the gallery rescans its folders.
 */
public class LocalPlaybackActivity extends Activity implements Custom_OkCancle_Dialog.OkCancelDialogListener {
	/**
	 * Kept for ok(), which deletes this same file.
	 */
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_playback);
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		path = bundle.getStringArrayList("videos").get(position);
		((TextView) findViewById(R.id.bar_text)).setText((position + 1) + "/" + bundle.getInt("size"));
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(path);
		videoView.start();
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dlg = new Custom_OkCancle_Dialog(LocalPlaybackActivity.this,
						getText(R.string.dlgAreYouSureToDeleteThisRecord).toString());
				// The listener is set right before show so that this screen's ok() and cancel()
				// get the dialog's answer.
				Custom_OkCancle_Dialog.SetDialogListener(LocalPlaybackActivity.this);
				dlg.show();
			}
		});
	}

	@Override
	public void ok() {
		new File(path).delete();
		setResult(500);
		finish();
	}

	@Override
	public void cancel() {
	}
}
