package com.tutk.P2PCam264.DELUX;

import android.app.Activity;

/** The app's information page. */
public class InfosActivity extends Activity {
}
