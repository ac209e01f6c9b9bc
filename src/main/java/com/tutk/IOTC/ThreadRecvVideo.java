/*
 * Runs a background thread that receives video frames for one AV channel of a camera session,
 * filters them, and appends the accepted frames to the channel's VideoFrameQueue. run first waits
 * for a valid session ID and AV index, optionally clears the native video buffer, and enqueues a
 * start command on the channel's IO-control queue. Its loop then polls AVAPIs.avRecvFrameData2,
 * updates rate fields shared with AVChannel and Camera, and reports to the camera's registered
 * listeners. A non-I frame is queued only when its frame number directly follows the last accepted
 * one. Another thread ends the loop with stopThread or stopThreadWithoutIOCtrl; a stop command is
 * enqueued on exit unless the latter was used.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

public class ThreadRecvVideo extends Thread {
	private final String logTag = "Debug_ThreadRecvVideo"
			+ ThreadRecvVideo.class.getSimpleName();
	/**
	 * Monitor for every timed wait in run, so that stopThread's notify can cut a pending wait
	 * short.
	 */
	private final Object lock = new Object();
	private AVChannel avChannel = null;
	/**
	 * Volatile because another thread clears it through stopThread or stopThreadWithoutIOCtrl
	 * while run polls it.
	 */
	private volatile boolean running = true;
	private boolean clearBufOnStart = false;
	/**
	 * Read once by run before the start command, so setSendIOTCtrl only has an effect when called
	 * before the thread reaches that point.
	 */
	private boolean sendIOTCtrl = false;
	private boolean stoppedWithoutIOCtrl = false;
	private boolean dropPFrame = false;
	/**
	 * Set by run once the start block executes, even when the channel has no IO-control queue;
	 * stopThreadWithoutIOCtrl reads and clears it.
	 */
	private volatile boolean startCommandSent = false;
	private Camera camera = null;

	public ThreadRecvVideo(AVChannel avChannel, boolean clearBufOnStart,
			Camera camera) {
		this.avChannel = avChannel;
		avChannel.VideoFrameQueue.setKeepFram(1500);
		this.clearBufOnStart = clearBufOnStart;
		this.camera = camera;
	}

	/**
	 * Passing null throws NullPointerException when the Boolean is unboxed.
	 */
	public void dropThePFrame(Boolean drop) {
		this.dropPFrame = drop;
	}

	@Override
	public void run() {

		// Either missing reference ends the thread at once, without waiting and without sending
		// any command.
		if (camera == null) {
			LogUtils.E("IOTCamera_ThreadRecvVideo",
					"===ThreadRecvVideo mCamera==null exit===");
			return;
		}
		if (avChannel == null) {
			LogUtils.E("IOTCamera_ThreadRecvVideo",
					"===ThreadRecvVideo mAVChannel==null exit===");
			return;
		}

		LogUtils.I("IOTCamera_ThreadRecvVideo",
				"===ThreadRecvVideo start=== channel = "
						+ avChannel.getChannel());

		try {
			System.gc();

			// Polls in 100 ms steps until both the session ID and the AV index are non-negative;
			// stopThread's notify wakes the wait, and the cleared flag ends the loop.
			while (running
					&& (camera.getmSID() < 0 || avChannel.getAVIndex() < 0)) {
				try {
					synchronized (lock) {
						lock.wait(100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			avChannel.VideoBPS = 0;

			// 1600 * 10 * 1024 = 16,384,000 bytes, reused for every receive; each accepted frame
			// is copied out of it into an array of its own size.
			byte[] frameByte = new byte[1600 * 10 * 1024];
			byte[] frameInfo = new byte[24];
			int[] frameNumber = new int[1];
			byte onLine = 0;

			long lastVideoFPSCountTime = System.currentTimeMillis();
			long lastCalcFlowTime = System.currentTimeMillis();
			camera.setnRecvFrmPreSec(0);// reset

			long lastMonitorTime = System.currentTimeMillis();
			int lastRecvFrameCount = 0;
			int expectedFrameCount = 0;
			int recvFrameCount = 0;
			int incompleteFrameCount = 0;
			// frame and buffer sizes accumulated for the flow info report
			int flowFrmSize = 0;
			int flowBufSize = 0;
			// Starting reference for the frame-number check; a non-I frame is accepted only if its
			// number equals this value plus one.
			long prevFrameNo = 268435455L;

			int[] outBufSize = new int[1];
			int[] outFrmSize = new int[1];
			int[] outFrmInfoBufSize = new int[1];

			if (camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0
					&& clearBufOnStart) {
				AVAPIs.avClientCleanVideoBuf(avChannel.getAVIndex());
			}

			avChannel.VideoFrameQueue.removeAll();

			LogUtils.I("IOTCamera_ThreadRecvVideo", "bIsRunning = " + running
					+ ", channel = " + avChannel.getChannel() + ", sid = "
					+ camera.getmSID() + ", avIndex = "
					+ avChannel.getAVIndex());
			// The start command is queued only when the stream is not already running and
			// setSendIOTCtrl(true) was not called.
			if (running && camera.getmSID() >= 0
					&& avChannel.getAVIndex() >= 0 && !sendIOTCtrl) {
				LogUtils.I("IOTCamera_ThreadRecvVideo",
						"Send 'IOTYPE_USER_IPCAM_START' command.");
				camera.setIpCamStartTime(System.currentTimeMillis());
				if (avChannel.getIOCtrlQueue() != null) {
					avChannel.getIOCtrlQueue().Enqueue(
							avChannel.getAVIndex(),
							AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START,
							AVIOCTRLDEFs
									.SMsgAVIoctrlAVStream
									.parseContent(avChannel.getChannel()));
				}
				LogUtils.I("IOTCamera_ThreadRecvVideo",
						"Send 'IOTYPE_USER_IPCAM_START' command.(Done)   sid = "
								+ camera.getmSID() + ", avIndex = "
								+ avChannel.getAVIndex());
				startCommandSent = true;
			}
			avChannel.videoFrmCount = 0;
			while (running) {
				// While the session or AV index is negative, the body is skipped and only the
				// 10-second monitor below runs.
				if (camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0) {
					if (System.currentTimeMillis() - lastVideoFPSCountTime > 1000) {
						lastVideoFPSCountTime = System.currentTimeMillis();

						// The cast applies to the elapsed milliseconds before dividing; the
						// seconds != 0 test avoids dividing by zero within the first second.
						int seconds = (int) (lastVideoFPSCountTime - avChannel.startRecvVideoTime) / 1000;
						// Average since the first received frame, for example 900 frames over 30
						// seconds gives VideoAllFPS = 30.
						if (seconds != 0)
							avChannel.VideoAllFPS = avChannel.videoFrmCount
									/ seconds;

						for (int j = 0; j < camera.getmIOTCListeners()
								.size(); j++) {
							camera.getmIOTCListeners()
									.get(j)
									.receiveFrameInfo(
											camera,
											avChannel.getChannel(),
											(avChannel.AudioBPS + avChannel.VideoBPS) * 8 / 1024,
											avChannel.VideoFPS, onLine,
											expectedFrameCount,
											incompleteFrameCount);
						}
						for (int j = 0; j < camera.getSimpleIRegisterIOTCListeners()
								.size(); j++)
							camera.getSimpleIRegisterIOTCListeners()
									.get(j)
									.receiveFrameInfo(
											camera,
											avChannel.getChannel(),
											(avChannel.AudioBPS + avChannel.VideoBPS) * 8 / 1024,
											avChannel.VideoFPS, onLine,
											expectedFrameCount,
											incompleteFrameCount);

						// The session check is made only when at least one such listener exists,
						// and its Mode is passed to each.
						if (camera.getmSimpleKYSDKListeners().size() > 0) {
							St_SInfo st_SInfo = new St_SInfo();
							IOTCAPIs.IOTC_Session_Check(
									camera.getMSID(), st_SInfo);
							for (int j = 0; j < camera
									.getmSimpleKYSDKListeners().size(); j++) {
								camera.getmSimpleKYSDKListeners()
										.get(j)
										.TK_DecodeVideoFramInfo(
												camera.getmDevUID(),
												avChannel.getChannel(),
												st_SInfo.Mode,
												(avChannel.mVideoWidth),
												(avChannel.mVideoHeight),
												avChannel.VideoFPS,
												(avChannel.VideoBPS * 8 / 1024),
												(avChannel.AudioBPS * 8 / 1024),
												onLine, expectedFrameCount,
												incompleteFrameCount,
												avChannel.isHwDecode());
							}
						}

						// The rate counters are zeroed after every report, so each report covers
						// roughly the past second.
						avChannel.VideoFPS = avChannel.VideoBPS = avChannel.AudioBPS = 0;
					}

					// The interval is in seconds: with flowInfoInterval = 5 a report is sent once
					// more than 5000 ms have passed; zero or less disables it.
					if (avChannel.flowInfoInterval > 0
							&& System.currentTimeMillis()
									- lastCalcFlowTime > avChannel.flowInfoInterval * 1000) {
						// The cast keeps only the low 32 bits of the millisecond clock, so the
						// value wraps.
						int timeStamp = (int) System.currentTimeMillis();

						camera.TK_sendIOCtrlToChannel(
								avChannel.getChannel(),
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CURRENT_FLOWINFO,
								AVIOCTRLDEFs.SMsgAVIoctrlCurrentFlowInfo.parseContent(
										avChannel.getChannel(),
										recvFrameCount, recvFrameCount
												- camera.getnFlowTotalFPSCount(),
										flowFrmSize, flowBufSize,
										timeStamp));

						// Each report covers one interval, so the shared count and the local
						// totals restart here.
						camera.setnFlowTotalFPSCount(0);
						lastCalcFlowTime = System.currentTimeMillis();

						recvFrameCount = 0;
						flowFrmSize = 0;
						flowBufSize = 0;
					}

					// Fills frameByte, the frame-info block, the buffer and frame sizes and the
					// frame number; a non-negative ret is the number of bytes received.
					int ret = AVAPIs.avRecvFrameData2(avChannel.getAVIndex(),
							frameByte, frameByte.length, outBufSize,
							outFrmSize, frameInfo, 24,
							outFrmInfoBufSize, frameNumber);

					if (ret >= 0) {
						LogUtils.I(logTag,
								"[AVAPIs.avRecvFrameData2]-nReadSize = "
										+ ret + ", channel = "
										+ avChannel.getChannel());
						if (camera.getIRegisterFrameInfoListener() != null) {
							camera.getIRegisterFrameInfoListener()
									.frameDataInfo(avChannel.getChannel(),
											frameInfo);
						}
						if (camera.getSimpleIRegisterFrameInfoListener() != null) {
							camera.getSimpleIRegisterFrameInfoListener()
									.frameDataInfo(avChannel.getChannel(),
											frameInfo);
						}

						// Bandwidth and the expected count are updated before any filtering, so
						// dropped frames still count toward them.
						avChannel.VideoBPS += outBufSize[0];
						expectedFrameCount++;
						boolean currentFrameIsIFrame;
						// With P-frame dropping on, a non-I frame is reported to the decode
						// listeners as dropped, with its timestamp read little-endian from
						// frameInfo offset 12, and skipped before copying, so it adds nothing to
						// videoFrmCount or the flow totals.
						if (dropPFrame
								&& !(currentFrameIsIFrame = AVFrame.parseIfIFrame(frameInfo))) {
							if (camera.getOnDecodeListener() != null) {
								camera.getOnDecodeListener()
										.onDecodeResult(
												camera,
												avChannel.getChannel(),
												frameNumber[0],
												Packet.byteArrayToInt_Little(
														frameInfo, 12),
												false, true,
												currentFrameIsIFrame, true);
							}
							if (camera.getSimpleOnDecodeListener() != null) {
								camera.getSimpleOnDecodeListener()
										.onDecodeResult(
												camera,
												avChannel.getChannel(),
												frameNumber[0],
												Packet.byteArrayToInt_Little(
														frameInfo, 12),
												false, true,
												currentFrameIsIFrame, true);
							}
							continue;
						}

						byte[] frameData = null;
						try {
							// If the copy buffer cannot be allocated the frame is skipped after a
							// GC request; its bandwidth and expected count have already been
							// added.
							frameData = new byte[ret];
						} catch (OutOfMemoryError e) {
							LogUtils.E("IOTCamera_ThreadRecvVideo",
									"[OutOfMemoryError]-Thread = "
											+ this.getName()
											+ ", OutOfMemoryError:" + e);
							System.gc();
							continue;
						}
						System.arraycopy(frameByte, 0, frameData, 0, ret);
						if (avChannel.isOutputFrameData()) {
							for (int j = 0; j < camera
									.getmSimpleKYSDKListeners().size(); j++) {
								camera.getmSimpleKYSDKListeners()
										.get(j)
										.TK_ReceiveFrameData(
												camera,
												avChannel.getChannel(),
												frameInfo, frameData);
							}
						}
						avChannel.videoFrmCount++;
						// Marks the time of the first frame; the VideoAllFPS average above divides
						// by the seconds since then.
						if (avChannel.startRecvVideoTime == 0) {
							avChannel.startRecvVideoTime = System
									.currentTimeMillis();
						}
						AVFrame avFrame = new AVFrame(frameNumber[0],
								(byte) 0, frameInfo, frameData,
								ret);

						short codecId = avFrame.getCodecId();
						onLine = avFrame.getOnlineNum();

						avChannel.mVideoCodec = codecId;

						// The local recording's parser buffer is fed only from I-frames or codec
						// 79, and only while a recording exists for this channel.
						if ((avFrame.isIFrame() || codecId == 79)
								&& camera.getmLocalRecording(avChannel
										.getChannel()) != null) {
							camera.getmLocalRecording(
									avChannel.getChannel())
									.setParserBuffer(avFrame.frmData);
						}

						// Only these codec IDs are queued; frames with any other codec are dropped
						// silently but still counted in the flow totals below.
						if (codecId == 78
								|| codecId == 80
								|| codecId == 76
								|| codecId == 79
								|| codecId == 81
								|| codecId == 82) {
							// Sequence check: with prevFrameNo = 100, a P frame numbered 102 is
							// dropped and prevFrameNo stays 100, so frame 103 is dropped too until
							// an I-frame, or codec 79, resets the chain.
							if (!avFrame.isIFrame()
									&& frameNumber[0] != prevFrameNo + 1
									&& codecId != 79) {
								if (camera.getOnDecodeListener() != null) {
									camera.getOnDecodeListener()
											.onDecodeResult(
													camera,
													avChannel.getChannel(),
													frameNumber[0],
													avFrame.getTimeStamp(),
													false,
													true,
													avFrame.isIFrame(),
													true);
								}
								if (camera.getSimpleOnDecodeListener() != null) {
									camera.getSimpleOnDecodeListener()
											.onDecodeResult(
													camera,
													avChannel.getChannel(),
													frameNumber[0],
													avFrame.getTimeStamp(),
													false,
													true,
													avFrame.isIFrame(),
													true);
								}
								LogUtils.I(
										"IOTCamera_ThreadRecvVideo",
										"Incorrect frame no("
												+ frameNumber[0]
												+ "), prev:"
												+ prevFrameNo
												+ " -> drop frame   isIFrame:"
												+ avFrame.isIFrame());
							} else {
								prevFrameNo = frameNumber[0];
								camera.setnRecvFrmPreSec(camera
										.getnRecvFrmPreSec() + 1);
								avChannel.VideoFrameQueue.addLast(avFrame);
								LogUtils.I("IOTCamera_ThreadRecvVideo",
										"ideoFrameQueue.addLast");
							}
						}
						// Reached for every frame that passed the P-frame filter and the
						// allocation, whether it was queued or not.
						flowBufSize += outBufSize[0];
						flowFrmSize += outFrmSize[0];
						recvFrameCount++;

					} else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
						// Unlike the sleep above, this wait ends early when stopThread notifies
						// the lock.
						try {
							synchronized (lock) {
								lock.wait(3000);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
						// Short 4 ms poll while no frame data is ready, woken early by stopThread.
						try {
							synchronized (lock) {
								lock.wait(4);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else if (ret == -20001) {
						continue;
					} else if (ret == -20003 || ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
						expectedFrameCount++;
						incompleteFrameCount++;
						recvFrameCount++;
					} else if (ret == -20013) {
						flowBufSize += outBufSize[0];
						flowFrmSize += outFrmSize[0];
						expectedFrameCount++;
						recvFrameCount++;
						avChannel.VideoBPS += outBufSize[0];

						if (outFrmInfoBufSize[0] == 0
								|| outFrmSize[0] != outBufSize[0]
								|| frameInfo[2] == 0) {
							incompleteFrameCount++;
							LogUtils.I(
									"IOTCamera_ThreadRecvVideo",
									(frameInfo[2] == 0 ? "P" : "I")
											+ " frame, outFrmSize("
											+ outFrmSize[0] + ") = "
											+ outFrmSize[0]
											+ " > outBufSize("
											+ outBufSize[0] + ")");
							continue;
						}

						byte[] frameData = new byte[outFrmSize[0]];
						System.arraycopy(frameByte, 0, frameData, 0,
								outFrmSize[0]);
						// The codec ID is read little-endian from the first two bytes of the frame
						// info.
						short codecId = Packet
								.byteArrayToShort_Little(frameInfo, 0);

						// Codecs 79 and 76 are never queued from this branch, though the success
						// branch accepts them.
						if (codecId == 79 || codecId == 76) {
							incompleteFrameCount++;
							continue;
						}
						if (codecId != 78 && codecId != 80
								&& codecId != 81 && codecId != 82) {
							incompleteFrameCount++;
						} else {
							if (outFrmInfoBufSize[0] == 0
									|| outFrmSize[0] != outBufSize[0]
									|| frameInfo[2] == 0) {
								incompleteFrameCount++;
								LogUtils.I(
										"IOTCamera_ThreadRecvVideo",
										(frameInfo[2] == 0 ? "P" : "I")
												+ " frame, outFrmSize("
												+ outFrmSize[0] + ") = "
												+ outFrmSize[0]
												+ " > outBufSize("
												+ outBufSize[0] + ")");
								continue;
							}
							AVFrame avFrame = new AVFrame(
									frameNumber[0],
									(byte) 0,
									frameInfo, frameData,
									outFrmSize[0]);

							// Same sequence rule as the success branch: an I-frame, or the number
							// that follows prevFrameNo, is accepted and moves prevFrameNo forward.
							if ((avFrame.isIFrame())
									|| (frameNumber[0] == prevFrameNo + 1)) {
								prevFrameNo = frameNumber[0];

								camera.setnRecvFrmPreSec(camera
										.getnRecvFrmPreSec() + 1);
								avChannel.VideoFrameQueue
										.addLast(avFrame);
							} else {
								incompleteFrameCount++;
							}
						}
					}
				}

				// Logs about every 10 seconds; for example 300 frames delivered over 10,000 ms
				// gives 300 * 1000 / 10000 = 30 FPS.
				if (System.currentTimeMillis() - lastMonitorTime > 10000) {
					LogUtils.I(
							"IOTCamera_ThreadRecvVideo",
							"Average FPS:"
									+ ((expectedFrameCount - incompleteFrameCount - lastRecvFrameCount) * 1000L / (System
											.currentTimeMillis() - lastMonitorTime))
									+ "------in this 10 seconds.");
					LogUtils.I(
							"IOTCamera_ThreadRecvVideo",
							"Frame count:" + expectedFrameCount
									+ ",Incomplete Frame:"
									+ incompleteFrameCount
									+ ",(in this 10 seconds)");
					lastMonitorTime = System.currentTimeMillis();
					// Stores the running delivered total so that the next window's FPS counts only
					// newer frames.
					lastRecvFrameCount = expectedFrameCount
							- incompleteFrameCount;
				}
			}
			// The stop command is enqueued only on a normal loop exit; an exception or
			// OutOfMemoryError caught below skips it.
			avChannel.VideoFrameQueue.removeAll();
			if (camera.getmSID() >= 0 && avChannel.getAVIndex() >= 0
					&& !stoppedWithoutIOCtrl && avChannel.getIOCtrlQueue() != null) {
				avChannel.getIOCtrlQueue().Enqueue(
						avChannel.getAVIndex(),
						AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP,
						AVIOCTRLDEFs.SMsgAVIoctrlAVStream
								.parseContent(avChannel.getChannel()));
			}
			LogUtils.I("IOTCamera_ThreadRecvVideo",
					"===ThreadRecvVideo2 exit===");
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogUtils.E("IOTCamera_ThreadRecvVideo", "OutOfMemoryError GC");
			e.printStackTrace();
		}

	}

	public void setSendIOTCtrl(boolean sendIOTCtrl) {
		this.sendIOTCtrl = sendIOTCtrl;
	}

	/**
	 * The notify wakes a thread blocked in one of the lock waits, so the loop sees the cleared
	 * flag without waiting out the full timeout.
	 */
	public void stopThread() {
		this.running = false;
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Suppresses the stop command at exit and returns true only the first time after a start
	 * command was sent, clearing that mark; it does not notify the lock, so a pending wait runs to
	 * its timeout.
	 */
	public boolean stopThreadWithoutIOCtrl() {
		this.stoppedWithoutIOCtrl = true;
		this.running = false;
		if (startCommandSent) {
			startCommandSent = false;
			return true;
		}
		return false;
	}
}
