/*
 * Holds the per-channel state that Camera and its worker threads share. This includes the AV
 * index, the IO-control queues, the audio and video frame queues, codec ids, statistics, and the
 * thread references Camera starts and stops. Camera creates one per started channel and sets or
 * clears the thread fields under the AVChannel's own lock. The texture view and its changed flag
 * are read and written through this object's synchronized accessors.
 */
package com.tutk.IOTC;

import android.view.TextureView;

/**
 * One AV channel of a camera: its AV index once started, its queues, statistics and the threads
 * working on it.
 */
public class AVChannel {
	private final int mChannel;
	/**
	 * -1 means the AV channel is not started, and Camera.stop sets it back to -1.
	 * isChannelConnected treats any negative value as not connected. It is volatile because
	 * different threads write and read it.
	 */
	private volatile int mAVIndex = -1;
	/**
	 * -1 until known; getMultiStreamSupported and getSDCardFormatSupported treat a negative type
	 * as having no capability.
	 */
	private long mServiceType = -1;
	private int mSampleRate = 0;
	private final IOCtrlQueue mIOCtrlQueue = new IOCtrlQueue();
	private final JsonIOCtrlQueue mJsonIOCtrlQueue = new JsonIOCtrlQueue();
	private TextureView mTextureView;
	/**
	 * Camera sets this to true every time it assigns a view, marking that a new view is waiting to
	 * be picked up.
	 */
	private boolean mIsChanged = false;
	/**
	 * TK_startShow sets this to true when it takes the MediaCodec path (isYUV false), and false
	 * for software decoding.
	 */
	boolean mHwDecode = false;
	boolean mOutputFrameData = false;
	boolean mOutputAudioData = false;

	public final AVFrameQueue VideoFrameQueue = new AVFrameQueue();
	public final AVFrameQueue AudioFrameQueue = new AVFrameQueue();
	/**
	 * The talk codec, G.711 A-law unless TK_setAudioInputCodecId changes it.
	 */
	public int mAudioSpeakCodec = AVFrame.AUDIO_CODEC_G711A;
	/**
	 * -1 until the listen codec is known; TK_getAudioOutputCodecId returns it unchanged.
	 */
	public int mAudioListenerCodec = -1;
	public int mVideoCodec = 0;
	public int flowInfoInterval = 0;
	public int VideoBPS, AudioBPS, VideoFPS, VideoAllFPS, videoFrmCount;
	public long startRecvVideoTime = 0;
	public int mVideoWidth, mVideoHeight;
	/**
	 * TK_setSnapshot sets this together with snapPath. It is volatile because it is read on a
	 * thread other than the one that sets it.
	 */
	public volatile boolean isSnapshot = false;
	public String snapPath;
	public IHardSnapshot mIHardSnapshot;

	public volatile Thread threadDecVideo;
	public volatile ThreadRecvAudio threadRecvAudio;
	public volatile ThreadOnlyRecvAudioData threadOnlyRecvAudioData;
	public volatile ThreadDecodeAudio threadDecodeAudio;
	public volatile ThreadPlayAudio mThreadPlayAudio;
	ThreadStartDev threadStartDev;
	ThreadRecvIOCtrl threadRecvIOCtrl;
	ThreadSendIOCtrl threadSendIOCtrl;
	ThreadSendJsonIOCtrl threadSendJsonIOCtrl;
	ThreadRecvVideo threadRecvVideo;
	ThreadMediaCodecRecvVideo threadMediaCodecRecvVideo;
	ThreadSendAudio threadSendAudio;
	ThreadSendAudioForAEC threadSendAudioForAEC;

	public AVChannel(int channel) {
		mChannel = channel;
	}

	public int getChannel() {
		return mChannel;
	}

	public int getAVIndex() {
		return mAVIndex;
	}

	public void setAVIndex(int avIndex) {
		mAVIndex = avIndex;
	}

	public long getServiceType() {
		return mServiceType;
	}

	public void setServiceType(long serviceType) {
		mServiceType = serviceType;
	}

	/** The sample-rate index of the camera's talk audio (see AVFrame.SAMPLE_RATES). */
	public int getSampleRate() {
		return mSampleRate;
	}

	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}

	public IOCtrlQueue getIOCtrlQueue() {
		return mIOCtrlQueue;
	}

	public JsonIOCtrlQueue getJsonIOCtrlQueue() {
		return mJsonIOCtrlQueue;
	}

	public boolean isHwDecode() {
		return mHwDecode;
	}

	public boolean isOutputFrameData() {
		return mOutputFrameData;
	}

	public boolean isOutputAudioData() {
		return mOutputAudioData;
	}

	public synchronized TextureView getmTextureView() {
		return mTextureView;
	}

	public synchronized void setmTextureView(TextureView textureView) {
		mTextureView = textureView;
	}

	public synchronized boolean ismIsChanged() {
		return mIsChanged;
	}

	public synchronized void setmIsChanged(boolean changed) {
		mIsChanged = changed;
	}
}
