/*
 * Two snapshot calls that each report success as a boolean; the second adds a savePhoto flag,
 * whose effect is up to the implementation.
 */
package com.tutk.IOTC;

/**
 * Writes the picture shown for a channel to a JPEG file of at most maxBytes.
 */
public interface IHardSnapshot {
	boolean hardSnapshot(String fileName, long maxBytes, int width, int height);

	boolean hardSnapshot(String fileName, long maxBytes, int width, int height, boolean savePhoto);
}
