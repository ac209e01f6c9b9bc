package com.tutk.P2PCam264;

import android.app.Activity;

/** Plays a recording of the gallery. */
public class LocalPlaybackActivity extends Activity {
}
