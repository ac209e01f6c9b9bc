package com.tutk.P2PCam264.DELUX;

import android.app.Activity;

/** Lists the cameras to pick one: extra "mode" 0 opens its events, 1 its gallery. */
public class NicknameListActivity extends Activity {
}
