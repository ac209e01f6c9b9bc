package com.tutk.P2PCam264;

import android.app.Activity;

/** The events a camera recorded; an event opens its playback. */
public class EventListActivity extends Activity {
}
