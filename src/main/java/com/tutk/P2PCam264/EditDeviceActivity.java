package com.tutk.P2PCam264;

import android.app.Activity;

/** A camera's settings: name, password, delete (result 1), changed (result 5). */
public class EditDeviceActivity extends Activity {
}
