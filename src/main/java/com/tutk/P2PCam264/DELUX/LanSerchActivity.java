package com.tutk.P2PCam264.DELUX;

import android.app.Activity;

/** Finds cameras on the LAN and adds the one picked. */
public class LanSerchActivity extends Activity {
}
