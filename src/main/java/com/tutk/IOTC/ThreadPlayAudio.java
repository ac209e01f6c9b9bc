/*
 * Plays PCM audio for one camera channel on its own thread. run() keeps trying to create the
 * camera's shared IOTCAudioTrack through initAudioTrack until that succeeds. It then takes queued
 * frames with removeHead() and hands each one to playAudio(), which can feed the echo canceler,
 * reports the listen state to listeners and writes the frame to the track. The track and its init
 * flag are stored on the Camera, so initAudioTrack and releaseAudioTrack read and change them
 * while holding this object's lock. stopThread() ends the loop, after which the track is released;
 * setListening() decides whether frames are played.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

public class ThreadPlayAudio extends Thread
{

	private final String logTag = "Debug_ThreadPlayAudio" + ThreadPlayAudio.class.getSimpleName();
	private Camera camera = null;
	private AVChannel avChannel = null;
	/**
	 * Volatile because stopThread() is called from another thread while run() reads the flag.
	 */
	private volatile boolean running = true;

	/**
	 * These are flags, not raw values: channelFlag 1 selects stereo and any other value mono;
	 * bitsFlag 1 selects 16-bit PCM and any other value 8-bit.
	 */
	private int sampleRate, channelFlag, bitsFlag;
	private boolean audioTrackReady = false;

	/**
	 * While false, playAudio() discards every frame, so frames are still taken off the queue but
	 * not heard.
	 */
	private boolean listening = false;
	private boolean audioActive = false;
	/**
	 * Time of the last listener report, used to send reports at most once per second.
	 */
	private long lastReportTime = 0;


	public ThreadPlayAudio(Camera camera, AVChannel avChannel, int sampleRate, int channelFlag, int bitsFlag) {
		this.camera = camera;
		this.avChannel = avChannel;
		this.sampleRate = sampleRate;
		this.channelFlag = channelFlag;
		this.bitsFlag = bitsFlag;
	}


	/**
	 * Returns true only when this call created and started a track. It returns false when the
	 * buffer size or constructor fails, and also when the camera already marks a track as
	 * initialised, so run() tries again on its next pass.
	 */
	private synchronized boolean initAudioTrack(int sampleRate, int channel, int bits) {
		if (!camera.ismInitPlayAudio()) {

			int channelConfigAT;
			switch (channel) {
				case 1:
					channelConfigAT = AudioFormat.CHANNEL_OUT_STEREO;
					break;
				default:
					channelConfigAT = AudioFormat.CHANNEL_OUT_MONO;
			}

			int audioFormatAT;
			switch (bits) {
				case 1:
					audioFormatAT = AudioFormat.ENCODING_PCM_16BIT;
					break;
				default:
					audioFormatAT = AudioFormat.ENCODING_PCM_8BIT;
			}

			// An unsupported rate, channel and encoding combination gives ERROR or
			// ERROR_BAD_VALUE; otherwise the minimum size becomes the track's buffer size.
			int iMinBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfigAT, audioFormatAT);

			if (iMinBufSize == AudioTrack.ERROR_BAD_VALUE || iMinBufSize == AudioTrack.ERROR) {
				return false;
			}

			try {

				LogUtils.I("IOTCamera_ThreadPlayAudio", String.format(
						"Audio Track : %s Hz , %d ch , %d format",
						sampleRate,
						(channelConfigAT == AudioFormat.CHANNEL_OUT_MONO) ? 1 : 2,
						(audioFormatAT == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8
				));

				camera.setmAudioTrack(new IOTCAudioTrack(
						AudioManager.STREAM_MUSIC,
						sampleRate,
						channelConfigAT,
						audioFormatAT,
						iMinBufSize,
						AudioTrack.MODE_STREAM
				));

				LogUtils.I("IOTCamera_ThreadPlayAudio", "init AudioTrack with SampleRate:" + sampleRate + " " + (bits == 1 ? String.valueOf(16) : String.valueOf(8)) + "bit " + (channel == 1 ? "Stereo" : "Mono"));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}

			camera.getmAudioTrack().setStereoVolume(1.0F, 1.0F);
			camera.getmAudioTrack().write(new byte[0], 0, 0);
			camera.getmAudioTrack().play();
			// The flag is set only after play() has started; releaseAudioTrack() uses it to decide
			// whether there is anything to tear down.
			camera.setmInitPlayAudio(true);
			return true;
		}
		return false;
	}

	/**
	 * Does nothing if the flag is not set. It clears the flag even when the track is already null,
	 * so a later initAudioTrack() can build a new one.
	 */
	private synchronized void releaseAudioTrack() {
		if (camera.ismInitPlayAudio()) {

			if (camera.getmAudioTrack() != null) {

				camera.getmAudioTrack().stop();
				camera.getmAudioTrack().release();
				camera.setmAudioTrack(null);

			}
			camera.setmInitPlayAudio(false);
		}
	}


	public void playAudio(byte[] pcm, int pcmLength, boolean flagEraseEcho) {

		if (!listening) {
			return;
		}

		if (camera == null || avChannel == null){
			return;
		}

		// Echo cancellation applies only when AEC is on, the microphone recorder exists and the
		// caller did not pass flagEraseEcho. The canceler is created once and opened with the
		// track's sample rate and a bit depth of 8 for ENCODING_PCM_8BIT, else 16.
		if (camera.ismUseAEC() && camera.getmAudioRecord() != null && !flagEraseEcho) {

			if (camera.getmAcousticEchoCanceler() == null) {
				camera.setmAcousticEchoCanceler(new AcousticEchoCanceler());

				int bits = camera.getmAudioTrack().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;

				camera.getmAcousticEchoCanceler().Open(camera.getmAudioTrack().getSampleRate(), bits);
			}
			// The played PCM is given to the canceler as its reference signal.
			camera.getmAcousticEchoCanceler().Capture(pcm, pcmLength);
		}


		// Set to true on every played frame, so listeners always receive true here.
		audioActive = true;

		// Report the listening state to the listeners at most once per second
		if (System.currentTimeMillis() - lastReportTime > 1000) {
			lastReportTime = System.currentTimeMillis();
			for (int i = 0; i < camera.getmIOTCListeners().size(); i++) {
				camera.getmIOTCListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioActive);
			}
			for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++) {
				camera.getSimpleIRegisterIOTCListeners().get(i).retStartListen(camera, avChannel.getChannel(), audioActive);
			}

		}

		// The track can be released and set to null by releaseAudioTrack().
		if(camera.getmAudioTrack() != null) {
			camera.getmAudioTrack().write(pcm, 0, pcmLength);
		}
	}

	@Override
	public void run()
	{
		LogUtils.I("IOTCamera_ThreadPlayAudio", "---ThreadPlayAudio start---");


		IOTCAudioTrack.AuFrame auFrame = null;

		while (running) {

			// Each new track gets dataClear(), which removes frames queued before playback could
			// start.
			if(!audioTrackReady){
				audioTrackReady = initAudioTrack(sampleRate, channelFlag, bitsFlag);
				if (audioTrackReady)
					camera.getmAudioTrack().dataClear();
			}

			try {
				auFrame = camera.getmAudioTrack().removeHead();
			} catch (Exception e) {
				LogUtils.E(logTag, "removeHead----getAudioBuffTime   mAuFrame==null:" + (auFrame == null));
				e.printStackTrace();
			}

			// An empty queue sleeps 4 ms so the loop does not spin at full speed.
			if (auFrame == null) {
				try {
					Thread.sleep(4);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LogUtils.I(logTag, "PlayAudio count < 0  no data");
				continue;
			}

			// Frames are discarded while the camera has no initialised track.
			if (!camera.ismInitPlayAudio()) {
				LogUtils.E("IOTCamera_ThreadPlayAudio", "ThreadPlayAudio audioPlay ismInitAudioTrack:" + camera.ismInitPlayAudio());
				continue;
			}

			// If more than 1500 of buffered time is already waiting, the frame is skipped to limit
			// delay. The log text says frames are dropped past 1.5 s.
			if (camera.getmAudioTrack().getAudioBuffTime() > 1500) {
				LogUtils.I(logTag, " 超过1.5S开始丢帧");
				continue;
			}

			playAudio(auFrame.getPcmBytes(), auFrame.getPcmLength(), false);

		}

		// Runs only after stopThread() has ended the loop, so the track stays alive for as long as
		// frames can be written.
		releaseAudioTrack();

		LogUtils.I("IOTCamera_ThreadPlayAudio", "---ThreadPlayAudio end---");
	}

	public void setListening(boolean listening) {
		this.listening = listening;
	}


	/**
	 * Only asks the loop to stop. The caller does not wait, and the track is released on this
	 * thread when it exits.
	 */
	public void stopThread() {
		running = false;
	}


}
