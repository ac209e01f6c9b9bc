/*
 * Three callbacks of the hardware path: the decoder is unavailable, the monitor is ready, and a
 * zoom scale for the surface.
 */
package com.tutk.IOTC;

/**
 * Events of the hardware (MediaCodec) video path.
 */
public interface MediaCodecListener {
	void Unavailable();

	void monitorIsReady();

	void zoomSurface(float scale);
}
