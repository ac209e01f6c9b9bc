/*
 * A single no-argument callback; it carries no file name, path or result.
 */
package com.tutk.IOTC;

/**
 * Told when a snapshot asked for with TK_setSnapshot has been written.
 */
public interface CameraListener {
	void OnSnapshotComplete();
}
