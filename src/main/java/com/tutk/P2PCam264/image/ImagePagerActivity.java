package com.tutk.P2PCam264.image;

import android.app.Activity;

/** Shows the gallery's photos one by one. */
public class ImagePagerActivity extends Activity {
}
