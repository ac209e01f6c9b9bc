/*
 * Receive threads append frames at the tail and consumers take them from the head, with every
 * access made under the queue's own lock.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * A thread-safe queue of received frames. With a keep time set, the oldest frames go once the
 * queue spans more than that many milliseconds of timestamps, up to the next I-frame.
 */
public class AVFrameQueue {
	private final LinkedList<AVFrame> mFrames = new LinkedList<>();
	private int mKeepMs = 0;

	public synchronized void setKeepFram(int keepMs) {
		mKeepMs = keepMs;
	}

	public synchronized int getCount() {
		return mFrames.size();
	}

	public synchronized void addLast(AVFrame frame) {
		mFrames.addLast(frame);
		// Trimming happens only when an I-frame arrives, so the frame left at the head is always
		// that I-frame. Timestamps are compared as unsigned 32-bit values. For example, with a
		// keep time of 1000, a head at 5000 and an I-frame at 6500 span 1500, so every frame
		// before the new I-frame is dropped.
		if (mKeepMs > 0 && frame.isIFrame()
				&& (frame.getTimeStamp() & 0xffffffffL) - (mFrames.getFirst().getTimeStamp() & 0xffffffffL) > mKeepMs) {
			while (mFrames.getFirst() != frame) {
				mFrames.removeFirst();
			}
		}
	}

	public synchronized AVFrame removeHead() {
		return mFrames.isEmpty() ? null : mFrames.removeFirst();
	}

	public synchronized void removeAll() {
		mFrames.clear();
	}
}
