/*
 * A synchronized FIFO of JSON requests, each kept with its response array and a timeout in
 * seconds. Enqueue adds an entry, Dequeue takes entries until it returns null, and removeAll
 * discards any that are still waiting.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * JSON IO-controls waiting on a channel (handed on by ThreadSendJsonIOCtrl).
 */
public class JsonIOCtrlQueue {
	public static class JsonIOCtrlSet {
		public String mJsonRequest;
		/**
		 * The array is stored by reference, so whoever fills it and the caller that queued it
		 * share the same slots.
		 */
		public String[] mJsonResponse;
		public int mTimeoutSec;

		public JsonIOCtrlSet(String request, String[] response, int timeoutSec) {
			mJsonRequest = request;
			mJsonResponse = response;
			mTimeoutSec = timeoutSec;
		}
	}

	private final LinkedList<JsonIOCtrlSet> mQueue = new LinkedList<>();

	public synchronized boolean isEmpty() {
		return mQueue.isEmpty();
	}

	public synchronized void Enqueue(String request, String[] response, int timeoutSec) {
		mQueue.addLast(new JsonIOCtrlSet(request, response, timeoutSec));
	}

	public synchronized JsonIOCtrlSet Dequeue() {
		// Returns null rather than throwing when the queue is empty.
		return mQueue.isEmpty() ? null : mQueue.removeFirst();
	}

	public synchronized void removeAll() {
		mQueue.clear();
	}
}
