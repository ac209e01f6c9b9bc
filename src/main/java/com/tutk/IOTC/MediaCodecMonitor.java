/*
 * A single static frame queue shared by every user of this class; the static block sets its keep
 * amount once, when the class loads.
 */
package com.tutk.IOTC;

/**
 * The frames of the hardware (MediaCodec) path, as received; it keeps about 1.5 s of them.
 */
public class MediaCodecMonitor {
	public static final AVFrameQueue VideoFrameQueue = new AVFrameQueue();

	static {
		VideoFrameQueue.setKeepFram(1500);
	}
}
