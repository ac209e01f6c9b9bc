/*
 * A single no-argument tap callback; it carries no position.
 */
package com.tutk.IOTC;

/**
 * A tap on the video.
 */
public interface MonitorClickListener {
	void OnClick();
}
