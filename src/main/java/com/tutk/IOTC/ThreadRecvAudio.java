/*
 * Receives audio frames for one AV channel and queues them on the channel's AudioFrameQueue. run()
 * waits on the camera's connection monitor until both the session ID and the AV index are
 * non-negative. It then clears the device-side audio buffer and the local queue and queues an
 * AUDIOSTART command on the channel's IOCtrl queue. After that it loops reading frames, sending
 * each one to the KYSDK listeners when audio output is enabled. The loop ends on stopThread() or
 * when the channel's threadRecvAudio refers to another thread; AUDIOSTOP is then queued and the
 * camera's decode-audio time is reset.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class ThreadRecvAudio extends Thread
{

	private final String logTag = "Debug_ThreadRecvAudio" + ThreadRecvAudio.class.getSimpleName();
	private AVChannel avChannel;
	/**
	 * Last result of avRecvAudioData: a byte count if positive, otherwise an error code.
	 */
	private int readSize = 0;
	private volatile boolean running = true;

	private Camera camera = null;

	public ThreadRecvAudio(AVChannel avChannel, Camera camera) {
		this.avChannel = avChannel;
		this.camera = camera;
	}

	/**
	 * Does nothing; this thread reads and queues audio whatever the listening state is.
	 */
	public void setListening(boolean listening) {
	}

	@Override
	public void run() {

		LogUtils.I("IOTCamera_ThreadRecvAudio", "=====ThreadRecvAudio   start ===mAVChannel:" + this.avChannel.getChannel());
		if (camera == null) {
			LogUtils.E("IOTCamera_ThreadRecvAudio", "===ThreadRecvAudio   mCamera==null     exit------------------");
			return;
		}
		// wait(100) wakes on a notify or every 100 ms to check the connection again.
		while (running) {
			if (camera.getmSID() >= 0 && this.avChannel.getAVIndex() >= 0) {
				break;
			}

			try {
				synchronized (camera.getmWaitObjectForConnected()) {
					camera.getmWaitObjectForConnected().wait(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.avChannel.AudioBPS = 0;

		// One read takes at most 1280 bytes. The 24-byte frameInfo and the one-element index array
		// are output parameters filled on each read.
		byte[] audioBuffer = new byte[1280];
		byte[] frameInfo = new byte[24];
		int[] index = new int[1];

		// Checked again because the wait loop also exits when stopThread() is called before the
		// connection is ready.
		if (camera.getmSID() >= 0 && this.avChannel.getAVIndex() >= 0) {
			AVAPIs.avClientCleanAudioBuf(this.avChannel.getAVIndex());
		}

		if (this.avChannel != null) {
			// Without a frame queue the thread exits at once and never sends AUDIOSTART.
			if (this.avChannel.AudioFrameQueue != null) {
				this.avChannel.AudioFrameQueue.removeAll();
			} else {
				LogUtils.I("IOTCamera_ThreadRecvAudio", "mAVChannel.AudioFrameQueue==null   so===ThreadRecvAudio exit===");
				return;
			}

		}

		if (running && camera.getmSID() >= 0 && this.avChannel.getAVIndex() >= 0 && this.avChannel.getIOCtrlQueue() != null)
			this.avChannel.getIOCtrlQueue().Enqueue(this.avChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.avChannel.getChannel()));

		// The identity check lets a new receiver take over the channel: once threadRecvAudio is
		// set to another instance, this one leaves the loop.
		while (running && this == this.avChannel.threadRecvAudio) {

			if (camera.getmSID() < 0 || this.avChannel.getAVIndex() < 0) {
				continue;
			}

			readSize = AVAPIs.avRecvAudioData(this.avChannel.getAVIndex(), audioBuffer, audioBuffer.length, frameInfo, frameInfo.length, index);

			LogUtils.I(logTag, "=====avRecvAudioData   nReadSize:" + readSize + ", channel = " + this.avChannel.getChannel() + "，  getAVIndex:" + this.avChannel.getAVIndex());
			if (readSize > 0) {
				this.avChannel.AudioBPS += readSize;
			} else {
				// DATA_NOREADY retries after 4 ms and LOSED_THIS_FRAME retries at once. Any other
				// non-positive result, including 0, waits 33 ms before the next read.
				switch (readSize) {
					case AVAPIs.AV_ER_DATA_NOREADY:
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					case AVAPIs.AV_ER_LOSED_THIS_FRAME:
						LogUtils.E(logTag, "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
						continue;
					default:
						break;

				}

				try {
					Thread.sleep(33);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LogUtils.E(logTag, "avRecvAudioData returns " + readSize);


				continue;
			}

			// A copy of exactly readSize bytes is needed because audioBuffer is overwritten by the
			// next read.
			byte[] frameData = new byte[readSize];
			System.arraycopy(audioBuffer, 0, frameData, 0, readSize);

			AVFrame avFrame = new AVFrame(index[0], (byte) 0, frameInfo, frameData, readSize);

			if (this.avChannel.AudioFrameQueue != null) {
				if (avFrame.frmData != null && avFrame.frmData.length > 0) {
					if (this.avChannel.isOutputAudioData()) {

						for (int i = 0; i < camera.getmSimpleKYSDKListeners().size(); i++) {
							camera.getmSimpleKYSDKListeners().get(i).TK_ReceiveAudioData(camera, this.avChannel.getChannel(), frameInfo, frameData);
						}

					}

					this.avChannel.AudioFrameQueue.addLast(avFrame);
				}
			} else {
				// If the channel's queue is gone, reading stops and the shutdown steps below still
				// run.
				break;
			}

		}

		// AUDIOSTOP is queued whenever the IOCtrl queue exists, however the loop ended.
		if (this.avChannel.getIOCtrlQueue() != null)
			this.avChannel.getIOCtrlQueue().Enqueue(this.avChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.avChannel.getChannel()));

		camera.setmDecAudioTime(0);

		LogUtils.I("IOTCamera_ThreadRecvAudio", "===ThreadRecvAudio exit===");
	}


	public void stopThread() {
		running = false;
	}
}
