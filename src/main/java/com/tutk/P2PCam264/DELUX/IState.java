/*
 * Lets the code that owns a camera push the camera's state and still image to a grid row.
 */
package com.tutk.P2PCam264.DELUX;

import android.graphics.Bitmap;

/** A grid row's view of its camera: the connection state code to draw, and whether the still shows. */
public interface IState {
	void setState(int state, Bitmap bitmap);

	void setShowBg(boolean isShowBg);
}
