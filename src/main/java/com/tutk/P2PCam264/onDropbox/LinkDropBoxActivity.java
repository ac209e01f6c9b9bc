package com.tutk.P2PCam264.onDropbox;

import android.app.Activity;

/** Links a Dropbox account for the recordings. */
public class LinkDropBoxActivity extends Activity {
}
