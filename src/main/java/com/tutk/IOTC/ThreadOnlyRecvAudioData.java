/*
 * Receives audio frames from an AV channel and passes each copied payload, with its frame number
 * and timestamp, to the camera's two video-data listener lists through onRecvAudioData. run()
 * waits until the session id and AV index are non-negative, cleans the audio buffer and enqueues
 * IOTYPE_USER_IPCAM_AUDIOSTART. It then loops until stopThread clears running or the channel's
 * threadOnlyRecvAudioData field refers to another thread. At the end it enqueues
 * IOTYPE_USER_IPCAM_AUDIOSTOP and sets the camera's decode audio time to 0.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class ThreadOnlyRecvAudioData extends Thread
{
	private int lastRecvResult=0;
	/**
	 * Starts true and run() never sets it. A stopThread call made before run() starts therefore
	 * skips the AUDIOSTART and the receive loop, but AUDIOSTOP is still enqueued.
	 */
	private volatile boolean running = true;
	private AVChannel    avChannel = null;
	private Camera       camera = null;
	public ThreadOnlyRecvAudioData(AVChannel ch,Camera camera)
	{
		avChannel = ch;
		this.camera = camera;
	}
	
	@Override
	public void run()
	{
			LogUtils.I("IOTCamera_ThreadOnlyRecvAudioData", "=====ThreadOnlyRecvAudioData   start ===");
			if(camera==null)
			{
				LogUtils.E("IOTCamera_ThreadOnlyRecvAudioData", "===ThreadOnlyRecvAudioData   mCamera==null     exit------------------");
				return;
			}

			// Polls every 100 ms until connected, unless a notify on the wait object ends the wait
			// sooner.
			while (running && (camera.getmSID() < 0 || avChannel.getAVIndex() < 0)) {
				try {
					synchronized (camera.getmWaitObjectForConnected()) {
						camera.getmWaitObjectForConnected().wait(100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			avChannel.AudioBPS = 0;
			
			// Its 1280-byte length caps the audio frame size passed to avRecvAudioData.
			byte[] avFrameData = new byte[1280];
			byte[] frameInfo = new byte[24];

			int[] outFrmNo = new int[1];

			if(camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0){
				AVAPIs.avClientCleanAudioBuf(avChannel.getAVIndex());
			}
			
			if (avChannel != null) {
			} else {
				LogUtils.I("IOTCamera_ThreadOnlyRecvAudioData", "mAVChannel.AudioFrameQueue==null   so===ThreadRecvAudio exit===");
				return;
			}
			if(running && camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0){
				if(avChannel.getIOCtrlQueue() != null){
					avChannel.getIOCtrlQueue().Enqueue(avChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getChannel()));
				}
			}


			// Assigning a different thread to avChannel.threadOnlyRecvAudioData ends this loop
			// without calling stopThread.
			while (running && this == avChannel.threadOnlyRecvAudioData) {
				if(camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0){

					lastRecvResult = AVAPIs.avRecvAudioData(avChannel.getAVIndex(), avFrameData, avFrameData.length, frameInfo, frameInfo.length, outFrmNo);

					// A positive result is the payload size in bytes; a zero result goes to the
					// error branch.
					if (lastRecvResult > 0) {
						byte[] buf = new byte[lastRecvResult];
						System.arraycopy(avFrameData, 0, buf, 0, lastRecvResult);

						AVFrame avFrame = new AVFrame(outFrmNo[0], (byte) 0, frameInfo, buf, lastRecvResult);
						LogUtils.I("tester", "=====avRecvAudioData   AVFrame ==    FrmNo:" + avFrame.getFrmNo() + "  TimeStamp:" + avFrame.getTimeStamp());
						if(avFrame.frmData != null && avFrame.frmData.length > 0){
							synchronized (camera.getmVideoDataListeners()) {
								for(int i=0; i<camera.getmVideoDataListeners().size(); i++)    // deliver to all listeners
								{
									camera.getmVideoDataListeners().get(i).onRecvAudioData(camera, avChannel.getChannel(), outFrmNo[0], avFrame.getTimeStamp(), buf);
								}
							}
							synchronized (camera.getSimpleIRegisterVideoDataListeners()){
								for (int i=0; i < camera.getSimpleIRegisterVideoDataListeners().size(); i++) {
									camera.getSimpleIRegisterVideoDataListeners().get(i).onRecvAudioData(camera, avChannel.getChannel(), outFrmNo[0], avFrame.getTimeStamp(), buf);
								}
							}
						}else {
							LogUtils.I("IOTCamera_ThreadOnlyRecvAudioData", "avRecvAudioData frame.frmData==null  || frame.frmData.length <= 0");
						}
					} else {
						if (lastRecvResult == AVAPIs.AV_ER_DATA_NOREADY) {
							try {
								Thread.sleep(4);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else if (lastRecvResult == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
							LogUtils.I("IOTCamera_ThreadOnlyRecvAudioData", "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
						} else {
							// Any other error, or zero, waits 33 ms before retrying.
							try {
								Thread.sleep(33);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							LogUtils.I("IOTCamera_ThreadOnlyRecvAudioData", "avRecvAudioData returns " + lastRecvResult);
						}
					}
				}
			}

			if(avChannel.getIOCtrlQueue() != null){
				avChannel.getIOCtrlQueue().Enqueue(avChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getChannel()));
			}
			camera.setmDecAudioTime(0);
			LogUtils.I("IOTCamera_ThreadOnlyRecvAudioData", "===ThreadOnlyRecvAudioData exit===");
	}
	
	public void stopThread()
	{
		running = false;
	}
	
	public void setListening(boolean bListen)
	{
		
		
	}
}
