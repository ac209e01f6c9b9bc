/*
 * A synchronized FIFO of IO-control type and payload pairs. Producers call Enqueue, a sender polls
 * Dequeue until it returns null, and removeAll drops whatever has not been taken yet. Every method
 * locks the queue object, so calls from different threads never interleave inside it.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * IO-controls waiting to be sent on a channel (sent by ThreadSendIOCtrl).
 */
public class IOCtrlQueue {
	public static class IOCtrlSet {
		public int IOCtrlType;
		public byte[] IOCtrlBuf;

		public IOCtrlSet(int type, byte[] buf) {
			IOCtrlType = type;
			IOCtrlBuf = buf;
		}
	}

	private final LinkedList<IOCtrlSet> mQueue = new LinkedList<>();

	public synchronized boolean isEmpty() {
		return mQueue.isEmpty();
	}

	public synchronized void Enqueue(int avIndex, int type, byte[] data) {
		// A null payload becomes an empty array, so an entry added here never has a null
		// IOCtrlBuf.
		mQueue.addLast(new IOCtrlSet(type, data == null ? new byte[0] : data));
	}

	public synchronized IOCtrlSet Dequeue() {
		// Returns null rather than throwing when the queue is empty, so a poller can test the
		// result directly.
		return mQueue.isEmpty() ? null : mQueue.removeFirst();
	}

	public synchronized void removeAll() {
		mQueue.clear();
	}
}
