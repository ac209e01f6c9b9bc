// Plain stand-in for the native noise suppressor: accepts the rates it would support and passes
// every frame on unchanged.
package com.tutk.webrtc;

public class NoiseSuppressor
{
	private boolean created;

	public boolean Create(int sampleRate)
	{
		created = sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000 || sampleRate == 48000;
		return created;
	}

	/** true: keep the frame */
	public boolean run(byte[] pcm)
	{
		return created;
	}

	public void release()
	{
		created = false;
	}
}
