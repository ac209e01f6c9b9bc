// Plain stand-in for the native acoustic echo canceller: it takes the played (far-end) and the
// microphone frames and leaves the microphone frames unchanged.
package com.tutk.libSLC;

public class AcousticEchoCanceler
{
	public void Open(int sampleRate, int bits)
	{
	}

	/** A frame being played (the echo's source). */
	public void Capture(byte[] data, int length)
	{
	}

	/** A microphone frame: left as it is. */
	public void Play(byte[] data, int length)
	{
	}

	public void close()
	{
	}
}
