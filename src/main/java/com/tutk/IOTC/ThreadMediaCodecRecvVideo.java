/*
 * Receives video frames from an AV channel, filters them, and passes accepted ones to
 * MediaCodecMonitor.VideoFrameQueue and to the camera's listeners. run() first waits on the
 * camera's connected-wait object until both the session id and the AV index are non-negative. It
 * then optionally cleans the receive buffer and enqueues IOTYPE_USER_IPCAM_START, and loops until
 * running is cleared. Inside the loop it reports bit rate and frame counts about once a second and
 * logs averages every 10 seconds. The shared AVChannel counters VideoBPS, AudioBPS and VideoFPS
 * are reset by this thread after each report. On exit it enqueues IOTYPE_USER_IPCAM_STOP, unless
 * stopThreadWithoutIOCtrl was used.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class ThreadMediaCodecRecvVideo extends Thread
{
	private final String		logTag				= "Debug_" + "ThreadMediaCodecRecvVideo" + ThreadMediaCodecRecvVideo.class.getSimpleName();

	private AVChannel			avChannel			= null;
	/**
	 * Written by the stop methods from another thread and read on each loop pass, hence volatile.
	 */
	private volatile boolean	running				= false;
	/**
	 * When true, run() skips enqueuing IOTYPE_USER_IPCAM_START; it only has an effect if set
	 * before run() reaches that step.
	 */
	private boolean				sendIOTCtrl			= false;
	/**
	 * Set by stopThreadWithoutIOCtrl so run() skips the STOP command when its loop ends.
	 */
	private boolean				stopWithoutIOCtrl	= false;
	private boolean				cleanBufOnStart		= false;
	/**
	 * When true, non-I frames are reported to the decode listeners as dropped and never copied or
	 * queued.
	 */
	private boolean				dropPFrame			= false;
	/**
	 * Set whenever the START branch runs, even if the IOCtrl queue was null; read and cleared by
	 * stopThreadWithoutIOCtrl.
	 */
	private boolean				ipCamStartSent		= false;

	private Camera				camera				= null;

	public ThreadMediaCodecRecvVideo(AVChannel ch, boolean cleanBuf, Camera camera)
	{
		avChannel = ch;
		cleanBufOnStart = cleanBuf;
		this.camera = camera;
	}

	/**
	 * The argument is a Boolean, so passing null throws NullPointerException when it is unboxed.
	 */
	public void dropThePFrame(Boolean dropPframe)
	{
		this.dropPFrame = dropPframe;
	}

	@Override
	public void run()
	{
		LogUtils.I("IOTCamera_ThreadMediaCodecRecvVideo", "===ThreadMediaCodecRecvVideo start===");
		if(camera == null)
		{
			LogUtils.E("IOTCamera_ThreadMediaCodecRecvVideo", "===ThreadMediaCodecRecvVideo mCamera==null exit===");
			return;
		}
		System.gc();
		running = true;
		// Polls every 100 ms, and returns sooner if the wait object is notified; a stop request
		// also ends the wait.
		while(running && (camera.getmSID() < 0 || avChannel.getAVIndex() < 0))
		{
			try
			{
				synchronized (camera.getmWaitObjectForConnected())
				{
					camera.getmWaitObjectForConnected().wait(100);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		avChannel.VideoBPS = 0;

		// Reused for every receive; its length (1,024,000 bytes) caps the frame size handed to
		// avRecvFrameData2, and the 24-byte frameInfo receives the frame header.
		byte[] avFrameData = new byte[1024 * 1000];
		byte[] frameInfo = new byte[24];

		int[] outFrmNo = new int[1];

		long fpsTime = System.currentTimeMillis();

		long frmCountTime = System.currentTimeMillis();

		// One-element arrays act as out-parameters that the native call fills.
		int[] outBufSize = new int[1];
		int[] outFrmSize = new int[1];
		int[] outFrmInfoSize = new int[1];

		camera.setnRecvFrmPreSec(0);
		avChannel.VideoFrameQueue.removeAll();
		if(camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0 && cleanBufOnStart)
		{
			AVAPIs.avClientCleanBuf(avChannel.getAVIndex());
		}

		if(running && camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0 && !sendIOTCtrl)
		{
			LogUtils.I("IOTCamera_ThreadMediaCodecRecvVideo", "Send 'IOTYPE_USER_IPCAM_START' command. AVIndex = " + avChannel.getAVIndex());

			camera.setIpCamStartTime(System.currentTimeMillis());

			// Starts the first 10-second statistics window at the moment START is sent.
			frmCountTime = camera.getIpCamStartTime();
			if(avChannel.getIOCtrlQueue() != null)
			{
				avChannel.getIOCtrlQueue().Enqueue(avChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getChannel()));
			}
			ipCamStartSent = true;
		}
		avChannel.videoFrmCount = 0;
		int nAVFrmCnt = 0;
		long preAvFrmNo = 0x0FFFFFFF;
		int nAvIncompleteFrmCnt = 0;
		int lastCompleteFrmCnt = 0;
		byte nOnlineNum = 0;

		while(running)
		{

			if(camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0)
			{
				// Runs about once a second, so each report covers roughly the last second of
				// traffic.
				if(System.currentTimeMillis() - fpsTime > 1000)
				{
					fpsTime = System.currentTimeMillis();
					int seconds = (int) (fpsTime - avChannel.startRecvVideoTime) / 1000;
					// Skips VideoAllFPS during the first second after the first frame, which
					// avoids dividing by zero.
					if(seconds != 0)
						avChannel.VideoAllFPS = avChannel.videoFrmCount / seconds;
					for (int i = 0; i < camera.getmIOTCListeners().size(); i++)
					{
						// The size is checked again so that the loop does not read past the end if
						// another thread shrinks the list meanwhile.
						if(i < camera.getmIOTCListeners().size())
						{
							// The bit rate is bytes times 8 over 1024, in kbit/s; e.g. 64,000
							// bytes in the last second gives 500.
							camera.getmIOTCListeners().get(i).receiveFrameInfo(camera, avChannel.getChannel(), (avChannel.AudioBPS + avChannel.VideoBPS) * 8 / 1024, avChannel.VideoFPS, nOnlineNum, nAVFrmCnt, nAvIncompleteFrmCnt);
						}
					}
					for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++)
					{
						if(i < camera.getSimpleIRegisterIOTCListeners().size())
						{
							camera.getSimpleIRegisterIOTCListeners().get(i).receiveFrameInfo(camera, avChannel.getChannel(), (avChannel.AudioBPS + avChannel.VideoBPS) * 8 / 1024, avChannel.VideoFPS, nOnlineNum, nAVFrmCnt, nAvIncompleteFrmCnt);
						}
					}
					if(camera.getmSimpleKYSDKListeners().size() > 0)
					{
						St_SInfo sInfo = new St_SInfo();
						// Fills sInfo so that its Mode can be passed to the KYSDK listeners.
						IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sInfo);
						for (int i = 0; i < camera.getmSimpleKYSDKListeners().size(); i++)
						{
							camera.getmSimpleKYSDKListeners().get(i).TK_DecodeVideoFramInfo(camera.getmDevUID(), avChannel.getChannel(), sInfo.Mode, avChannel.mVideoWidth, avChannel.mVideoHeight, avChannel.VideoFPS, (avChannel.VideoBPS * 8) / 1024, (avChannel.AudioBPS * 8) / 1024, nOnlineNum, nAVFrmCnt, nAvIncompleteFrmCnt, avChannel.isHwDecode());
						}
					}

					// Resetting after the report makes the next report count only the following
					// second.
					avChannel.AudioBPS = 0;
					avChannel.VideoBPS = 0;
					avChannel.VideoFPS = 0;
				}

				// A non-negative ret is the frame size in bytes; a negative ret is an error code.
				int ret = AVAPIs.avRecvFrameData2(avChannel.getAVIndex(), avFrameData, avFrameData.length, outBufSize, outFrmSize, frameInfo, frameInfo.length, outFrmInfoSize, outFrmNo);
				if(ret < 0)
				{
					// No data yet: sleep 4 ms and retry, skipping the 10-second statistics check.
					if(ret == AVAPIs.AV_ER_DATA_NOREADY)
					{

						try
						{
							Thread.sleep(4);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						continue;
					}
					else if(ret == -20001)
					{
						continue;
					}
					else if(ret == -20003 || ret == AVAPIs.AV_ER_LOSED_THIS_FRAME)
					{
						nAVFrmCnt++;
						nAvIncompleteFrmCnt++;
						// counted as an incomplete frame
					}
					else if(ret != -20013)
					{
						try
						{
							Thread.sleep(4);
						}
						catch (Exception e)
						{
						}
					}
				}
				else
				{
					avChannel.videoFrmCount++;
					// Set on the first successful frame; it is the base time for VideoAllFPS.
					if(avChannel.startRecvVideoTime == 0)
					{
						avChannel.startRecvVideoTime = System.currentTimeMillis();
					}
					if(camera.getIRegisterFrameInfoListener() != null)
					{
						camera.getIRegisterFrameInfoListener().frameDataInfo(avChannel.getChannel(), frameInfo);
					}
					if(camera.getSimpleIRegisterFrameInfoListener() != null)
					{
						camera.getSimpleIRegisterFrameInfoListener().frameDataInfo(avChannel.getChannel(), frameInfo);
					}
					// Adds outBufSize, not ret, to the per-second byte count.
					avChannel.VideoBPS += outBufSize[0];
					nAVFrmCnt++;

					short codecID = AVFrame.parseCodecId(frameInfo);
					avChannel.mVideoCodec = codecID;
					nOnlineNum = AVFrame.parseOnlineNum(frameInfo);

					// In drop mode a P frame still counts toward nAVFrmCnt and VideoBPS but skips
					// everything after this point, including the 10-second check.
					if(dropPFrame)
					{
						if(!AVFrame.parseIfIFrame(frameInfo))
						{

							byte[] decUTCByte = new byte[4];
							System.arraycopy(frameInfo, 12, decUTCByte, 0, 4);
							// The frame timestamp is header bytes 12 to 15, read little-endian.
							int decUTC = Packet.byteArrayToInt_Little(decUTCByte, 0);
							if(camera.getOnDecodeListener() != null)
							{

								camera.getOnDecodeListener().onDecodeResult(camera, avChannel.getChannel(), outFrmNo[0], decUTC, false, true, AVFrame.parseIfIFrame(frameInfo), false);
							}
							if(camera.getSimpleOnDecodeListener() != null)
							{

								camera.getSimpleOnDecodeListener().onDecodeResult(camera, avChannel.getChannel(), outFrmNo[0], decUTC, false, true, AVFrame.parseIfIFrame(frameInfo), false);
							}
							continue;
						}
					}

					byte[] buf = null;
					try
					{
						// A copy of exactly ret bytes is needed because avFrameData is overwritten
						// by the next receive; if allocation fails, the frame is skipped.
						buf = new byte[ret];
					}
					catch (OutOfMemoryError e)
					{
						LogUtils.E("IOTCamera_ThreadMediaCodecRecvVideo", "Thread:" + this.getName() + ", OutOfMemoryError:" + e);
						System.gc();
						continue;
					}
					System.arraycopy(avFrameData, 0, buf, 0, buf.length);
					AVFrame avFrame = new AVFrame(outFrmNo[0], (byte) 0, frameInfo, buf, buf.length);
					if(avChannel.isOutputFrameData())
					{
						for (int i = 0; i < camera.getmSimpleKYSDKListeners().size(); i++) // deliver to all listeners
						{
							if(i < camera.getmSimpleKYSDKListeners().size())
							{
								camera.getmSimpleKYSDKListeners().get(i).TK_ReceiveFrameData(camera, avChannel.getChannel(), frameInfo, buf);
							}
						}
					}
					if(AVFrame.parseIfIFrame(frameInfo))
					{
						if(camera.getmLocalRecording(avChannel.getChannel()) != null)
						{
							camera.getmLocalRecording(avChannel.getChannel()).setParserBuffer(buf);
						}
					}
					// Only these codec ids go to the decode queue and the frame listeners; frames
					// with other codec ids stop after the earlier listener calls.
					if(codecID == 78 || codecID == 80 || codecID == 76 || codecID == 81 || codecID == 82 || codecID == 79)
					{
						// a P-frame whose number does not follow the previous one is not decoded (codec 79 exempt)
						if(!AVFrame.parseIfIFrame(frameInfo) && (outFrmNo[0] != (preAvFrmNo + 1) && codecID != 79))
						{
							LogUtils.I(logTag, "Incorrect frame no(" + outFrmNo[0] + "), prev:" + preAvFrmNo + " -> drop frame");
							if(camera.getOnDecodeListener() != null)
							{
								byte[] decUTCByte = new byte[4];
								System.arraycopy(frameInfo, 12, decUTCByte, 0, 4);
								int decUTC = Packet.byteArrayToInt_Little(decUTCByte, 0);

								camera.getOnDecodeListener().onDecodeResult(camera, avChannel.getChannel(), outFrmNo[0], decUTC, false, true, AVFrame.parseIfIFrame(frameInfo), false);
							}
							if(camera.getSimpleOnDecodeListener() != null)
							{
								byte[] decUTCByte = new byte[4];
								System.arraycopy(frameInfo, 12, decUTCByte, 0, 4);
								int decUTC = Packet.byteArrayToInt_Little(decUTCByte, 0);

								camera.getSimpleOnDecodeListener().onDecodeResult(camera, avChannel.getChannel(), outFrmNo[0], decUTC, false, true, AVFrame.parseIfIFrame(frameInfo), false);
							}
						}
						else
						{
							// The accepted frame's number becomes the reference for the next
							// continuity check.
							preAvFrmNo = outFrmNo[0];

							avChannel.VideoFPS++;

							camera.setnRecvFrmPreSec(camera.getnRecvFrmPreSec() + 1);

							// The queue is a static field of MediaCodecMonitor, shared with
							// whatever consumes it.
							MediaCodecMonitor.VideoFrameQueue.addLast(avFrame);

							for (int i = 0; i < camera.getmIOTCListeners().size(); i++)
							{
								if(i < camera.getmIOTCListeners().size())
								{
									camera.getmIOTCListeners().get(i).receiveFrameDataForMediaCodec(camera, avChannel.getChannel(), buf, buf.length, outFrmNo[0], frameInfo, AVFrame.parseIfIFrame(frameInfo), codecID);
								}
							}
							for (int i = 0; i < camera.getSimpleIRegisterIOTCListeners().size(); i++)
							{
								if(i < camera.getSimpleIRegisterIOTCListeners().size())
								{
									camera.getSimpleIRegisterIOTCListeners().get(i).receiveFrameDataForMediaCodec(camera, avChannel.getChannel(), buf, buf.length, outFrmNo[0], frameInfo, AVFrame.parseIfIFrame(frameInfo), codecID);
								}
							}
							// Recording is limited to codecs 78 and 80, and only while recording
							// is active.
							if(camera.getmLocalRecording(avChannel.getChannel()) != null && camera.getmLocalRecording(avChannel.getChannel()).isRecording() && (codecID == 78 || codecID == 80))
							{
								camera.getmLocalRecording(avChannel.getChannel()).recordVideoFrame(avFrameData, buf.length, AVFrame.parseIfIFrame(frameInfo));
							}
						}
						// These listeners get every frame of the listed codecs, including P frames
						// dropped by the continuity check. Each list is held locked while it is
						// walked.
						synchronized (camera.getmVideoDataListeners())
						{
							for (int i = 0; i < camera.getmVideoDataListeners().size(); i++) // deliver to all listeners
							{
								camera.getmVideoDataListeners().get(i).onReceiveVideoData(camera, avChannel.getChannel(), buf, null, Packet.byteArrayToInt_Little(frameInfo, 12), AVFrame.parseIfIFrame(frameInfo));
							}
						}
						synchronized (camera.getSimpleIRegisterVideoDataListeners())
						{
							for (int i = 0; i < camera.getSimpleIRegisterVideoDataListeners().size(); i++) // deliver to all listeners
							{
								camera.getSimpleIRegisterVideoDataListeners().get(i).onReceiveVideoData(camera, avChannel.getChannel(), buf, null, Packet.byteArrayToInt_Little(frameInfo, 12), AVFrame.parseIfIFrame(frameInfo));
							}
						}

						// One-shot snapshot: the flag is cleared whether or not hardSnapshot
						// succeeds, so a failed snapshot is not retried.
						if(avChannel.isSnapshot && avChannel.mIHardSnapshot != null)
						{
							if(avChannel.mIHardSnapshot.hardSnapshot(avChannel.snapPath, 1200 * 1000L, avChannel.mVideoWidth, avChannel.mVideoHeight))
							{
								if(camera.getmCameraListener() != null)
								{
									camera.getmCameraListener().OnSnapshotComplete();
								}
								if(camera.getSimpleCameraListener() != null)
								{
									camera.getSimpleCameraListener().OnSnapshotComplete();
								}
							}
							avChannel.isSnapshot = false;
						}
					}
				}
			}
			if(System.currentTimeMillis() - frmCountTime > 1000 * 10)
			{
				// The counters are cumulative, and lastCompleteFrmCnt holds the complete count at the previous
				// window's end. For example, 300 complete minus 150 before, over 10 s, gives 15.
				// The elapsed time is always above 10,000 ms.
				LogUtils.I("IOTCamera_ThreadMediaCodecRecvVideo", "Average FPS:" + (nAVFrmCnt - nAvIncompleteFrmCnt - lastCompleteFrmCnt) * 1000L / (System.currentTimeMillis() - frmCountTime) + "------in this 10 seconds.");
				LogUtils.I("IOTCamera_ThreadMediaCodecRecvVideo", "Frame count:" + nAVFrmCnt + ",Incomplete Frame:" + nAvIncompleteFrmCnt + ",(in this 10 seconds)");
				// Saves the cumulative complete count so that the next window counts only its own
				// frames.
				lastCompleteFrmCnt = nAVFrmCnt - nAvIncompleteFrmCnt;
				frmCountTime = System.currentTimeMillis();
			}
		}

		avChannel.mVideoWidth = 0;
		avChannel.mVideoHeight = 0;
		// The START and STOP bodies carry the channel.
		if(camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0 && !stopWithoutIOCtrl)
		{
			LogUtils.I("IOTCamera_ThreadMediaCodecRecvVideo", "Send 'IOTYPE_USER_IPCAM_STOP' command.");
			if(avChannel.getIOCtrlQueue() != null)
			{
				avChannel.getIOCtrlQueue().Enqueue(avChannel.getAVIndex(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getChannel()));
			}
		}
		LogUtils.I("IOTCamera_ThreadMediaCodecRecvVideo", "===ThreadMediaCodecRecvVideo exit===");
	}

	public void setSendIOTCtrl(boolean sendIOTCtrl)
	{
		this.sendIOTCtrl = sendIOTCtrl;
	}

	/**
	 * Waits in 500 ms steps until run() has set running, or until the thread is no longer alive.
	 */
	public void stopThread()
	{

		// run() sets running to true after it starts, so clearing it before that would be
		// overwritten and the stop lost. The wait ends early if the thread has ended or was never
		// started.
		while(!running && isAlive())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		running = false;
	}

	/**
	 * 停止接收视频线程且不发送IOCtrl命令
	 * 
	 * @return 是否发送过 IOTYPE_USER_IPCAM_START命令
	 */
	public boolean stopThreadWithoutIOCtrl()
	{
		while(!running && isAlive())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// The flag is set before running is cleared so that run() sees it when its loop ends.
		stopWithoutIOCtrl = true;
		running = false;
		// Returns true at most once per START sent, since the flag is cleared here.
		if(ipCamStartSent)
		{
			ipCamStartSent = false;
			return true;
		}
		return false;
	}
}
