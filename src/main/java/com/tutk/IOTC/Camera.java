/*
 * Drives one camera over the P2P library. connect starts a ThreadConnectDev, which opens the
 * session, sets mSID, wakes whatever waits on mWaitObjectForConnected, and then checks the session
 * every second. Each TK_start adds an AVChannel with four threads that start the AV channel and
 * send and receive IO-controls. Show, listen, talk and recording add more per-channel threads,
 * which are started, stopped and cleared under the channel's lock. The listener lists are
 * copy-on-write, so threads can notify while the app registers or unregisters. stop ends a
 * channel's media threads before its IO-control threads, and disconnect stops every channel before
 * closing the session.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.media.AudioRecord;
import android.view.TextureView;

import com.tutk.IOTC.camera.CameraMethod;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One camera reached over the P2P library: its session, its AV channels and the threads that work
 * on them (IO-controls, video, listen, talk), and the listeners told about all of it.
 * Session states given to receiveSessionInfo and channel states given to receiveChannelInfo:
 * 1 connecting, 2 connected, 3 disconnected, 4 unknown device, 5 wrong password, 6 timeout,
 * 8 connection failed.
 */
public class Camera extends CameraMethod {
	private static final String TAG = "IOTCamera";

	public enum DropState {DEFAULT, READY, START}

	/** The older AV start call (avClientStart2/avServStart2) is the one used. */
	public static boolean isAVAPI3 = false;

	/** Capability bits of a channel's service type (servType of avClientStart2). */
	public static final int SERVICE_TYPE_MULTI_STREAM = 0x01;
	public static final int SERVICE_TYPE_SDCARD_FORMAT = 0x02;

	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_TIMEOUT = 6;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

	/**
	 * Counts successful init calls. The libraries start on the first call and stop when uninit
	 * brings the count back to zero. The count is guarded by the class lock that init and uninit
	 * share.
	 */
	private static int mInitCount = 0;

	private final Object mWaitObjectForConnected = new Object();
	/**
	 * The open session id, or -1 when there is none. It is volatile because ThreadConnectDev
	 * writes it while the app and the channel threads read it.
	 */
	private volatile int mSID = -1;
	private volatile int mSessionMode = -1;
	private String mDevUID = "";
	private String mViewAcc = "admin";
	private String mViewPwd = "";
	/**
	 * One-element arrays that are handed out as they are by getResend and getTalkResend;
	 * getbResend reads element 0.
	 */
	private final int[] mResend = new int[1];
	private final int[] mTalkResend = new int[1];
	private volatile ThreadConnectDev mThreadConnectDev;

	/**
	 * Copy-on-write, so disconnect and TK_removeAllCmd can loop over the channels while stop
	 * removes them.
	 */
	private final List<AVChannel> mAVChannels = new CopyOnWriteArrayList<>();
	/**
	 * Views and snapshot handlers set before a channel starts are kept here by channel number and
	 * given to the new AVChannel in TK_start.
	 */
	private final Map<Integer, IHardSnapshot> mHardSnapshots = new HashMap<>();
	private final Map<Integer, TextureView> mTextureViews = new HashMap<>();

	private final List<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<>();
	private final List<InterfaceCtrl.SimpleIRegisterIOTCListener> mSimpleIOTCListeners = new CopyOnWriteArrayList<>();
	private final List<InterfaceCtrl.SimpleKYSDKListener> mSimpleKYSDKListeners = new CopyOnWriteArrayList<>();
	private final List<InterfaceCtrl.IRegisterVideoDataListener> mVideoDataListeners = new CopyOnWriteArrayList<>();
	private final List<InterfaceCtrl.SimpleIRegisterVideoDataListener> mSimpleVideoDataListeners = new CopyOnWriteArrayList<>();
	private final List<InterfaceCtrl.OnDecoderYuvListener> mYuvListeners = new CopyOnWriteArrayList<>();
	private final List<InterfaceCtrl.OnDecoderRgbListener> mRgbListeners = new CopyOnWriteArrayList<>();
	private final List<InterfaceCtrl.OnDisplayYuvListener> mDisplayYuvListeners = new CopyOnWriteArrayList<>();
	private InterfaceCtrl.IRegisterFrameInfoListener mFrameInfoListener;
	private InterfaceCtrl.SimpleIRegisterFrameInfoListener mSimpleFrameInfoListener;
	private InterfaceCtrl.OnDecodeListener mOnDecodeListener;
	private InterfaceCtrl.SimpleOnDecodeListener mSimpleOnDecodeListener;
	private CameraListener mCameraListener;
	private InterfaceCtrl.SimpleCameraListener mSimpleCameraListener;
	private InterfaceCtrl.OnAudioListener mOnAudioListener;
	private InterfaceCtrl.SimpleOnAudioListener mSimpleOnAudioListener;

	private final Map<Integer, LocalRecording> mLocalRecordings = new HashMap<>();
	private final AudioProcess mAudioProcess = new AudioProcess();
	/**
	 * One track shared by all channels; TK_playAECAudio writes to whichever track is set here.
	 */
	private volatile IOTCAudioTrack mAudioTrack;
	private volatile AudioRecord mAudioRecord;
	private volatile AcousticEchoCanceler mAcousticEchoCanceler;
	/**
	 * A Camera-wide echo-cancel switch, read by other code through ismUseAEC.
	 */
	private volatile boolean mUseAEC = false;
	private int mAECDelaySize = 0;
	private volatile boolean mInitAudio = false;
	private volatile boolean mInitPlayAudio = false;
	private volatile long mDecAudioTime = 0;
	private volatile boolean mNoMonitorFlag = false;
	private volatile int nRecvFrmPreSec, nDispFrmPreSec, nFlowTotalFPSCount;
	private volatile long mIpCamStartTime;

	/**
	 * Empty until a GETSUPPORTSTREAM reply arrives; mReplyListener then replaces the whole array.
	 */
	private volatile AVIOCTRLDEFs.SStreamDef[] mSupportedStream = new AVIOCTRLDEFs.SStreamDef[0];
	/**
	 * Counts EVENT_REPORT messages, guarded by the Camera's own lock.
	 */
	private int mEventCount = 0;
	private int mSnapshotCount = 0;
	private String mThumbnailPath;
	private Context mThumbnailContext;

	/** Reads the replies Camera keeps: the stream list and event reports. */
	private final InterfaceCtrl.SimpleIRegisterIOTCListener mReplyListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
			// A reply shorter than its 4-byte count is ignored.
			if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP && data.length >= 4) {
				// The count is limited to the records actually present. For example, a reply that
				// claims 5 streams in 12 bytes yields (12 - 4) / 4 = 2, and a negative count
				// yields 0.
				int number = Math.max(0, Math.min(Packet.byteArrayToInt_Little(data, 0), (data.length - 4) / AVIOCTRLDEFs.SStreamDef.LENGTH));
				AVIOCTRLDEFs.SStreamDef[] streams = new AVIOCTRLDEFs.SStreamDef[number];
				for (int i = 0; i < number; i++) {
					streams[i] = new AVIOCTRLDEFs.SStreamDef(data, 4 + i * AVIOCTRLDEFs.SStreamDef.LENGTH);
				}
				// The old array is replaced by a new one in a single volatile write, so readers
				// never see a half-filled array.
				mSupportedStream = streams;
			} else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT) {
				// Locks the Camera, the same lock the synchronized resetEventCount takes.
				synchronized (Camera.this) {
					mEventCount++;
				}
			}
		}
	};

	public Camera() {
		// Every Camera registers this, so the stream list and event count are kept without the app
		// doing anything. TK_unregisterIOTCListener refuses to remove it.
		mSimpleIOTCListeners.add(mReplyListener);
	}

	public Camera(String name, String uid, String account, String password) {
		this();
		mDevUID = uid;
		mViewAcc = account;
		mViewPwd = password;
	}

	/** Starts the P2P library; every camera needs it before connecting (calls are counted against uninit). */
	public static synchronized int init() {
		int ret = 0;
		// Only the first call initializes the libraries; later calls only raise the count.
		if (mInitCount == 0) {
			ret = IOTCAPIs.IOTC_Initialize2(0);
			LogUtils.I(TAG, "IOTC_Initialize2() returns " + ret);
			if (ret < 0) {
				return ret;
			}
			ret = AVAPIs.avInitialize(128);
			LogUtils.I(TAG, "avInitialize() returns " + ret);
			if (ret < 0) {
				// If the AV library fails, the IOTC layer is shut down again and the count is not
				// raised, so the next init retries both.
				IOTCAPIs.IOTC_DeInitialize();
				return ret;
			}
		}
		// Reached only on success. The first call returns avInitialize's result, and later calls
		// return 0.
		mInitCount++;
		return ret;
	}

	public static synchronized int uninit() {
		int ret = 0;
		// An uninit with no matching init leaves the count at 0 and does nothing.
		if (mInitCount > 0 && --mInitCount == 0) {
			ret = AVAPIs.avDeInitialize();
			IOTCAPIs.IOTC_DeInitialize();
		}
		return ret;
	}

	/** The cameras that answer on the local network. */
	public static st_LanSearchInfo[] SearchLAN() {
		int[] count = new int[1];
		// Only count[0] is logged; the array is returned as IOTC_Lan_Search gives it.
		st_LanSearchInfo[] result = IOTCAPIs.IOTC_Lan_Search(count, 2000);
		LogUtils.I(TAG, "SearchLAN found " + count[0]);
		return result;
	}

	// ---- session ----

	public void connect(String uid) {
		// Any previous connect thread and session are ended first, so only one ThreadConnectDev is
		// ever current.
		disconnectSession();
		mDevUID = uid;
		// The field is set before the thread starts, so the thread's own notifyIfCurrent checks
		// pass.
		mThreadConnectDev = new ThreadConnectDev(uid);
		mThreadConnectDev.start();
	}

	public void connect(String uid, String account, String password) {
		mViewAcc = account;
		mViewPwd = password;
		connect(uid);
	}

	@Override
	public void TK_connect(String UID, String user, String pwd) {
		connect(UID, user, pwd);
	}

	@Override
	public void TK_connect(String UID, String serverString, String user, String pwd) {
		connect(UID, user, pwd);
	}

	public void disconnect() {
		// Every channel's threads are told to stop before the session is closed.
		for (AVChannel channel : mAVChannels) {
			stop(channel.getChannel());
		}
		disconnectSession();
	}

	@Override
	public void TK_disconnect() {
		disconnect();
	}

	private void disconnectSession() {
		// The field is cleared before the old thread is stopped, so that thread's notifyIfCurrent
		// fails and it reports nothing further.
		ThreadConnectDev thread = mThreadConnectDev;
		mThreadConnectDev = null;
		if (thread != null) {
			thread.stopThread();
		}
		int sid = mSID;
		// mSID is cleared before the close, so isSessionConnected turns false at once. The watch
		// loop then sees mSID no longer equal to its session and exits without reporting a loss.
		mSID = -1;
		if (sid >= 0) {
			IOTCAPIs.IOTC_Session_Close(sid);
		}
	}

	public boolean isSessionConnected() {
		return mSID >= 0;
	}

	@Override
	public boolean TK_isSessionConnected() {
		return isSessionConnected();
	}

	/** 0 P2P, 1 relay, 2 LAN; -1 before a session. */
	public int getSessionMode() {
		return mSessionMode;
	}

	/** Connects the session, tells the listeners, then watches it until it is lost or closed. */
	private class ThreadConnectDev extends Thread {
		private final String mUID;
		/**
		 * Cleared by stopThread; run checks it once the blocking connect returns.
		 */
		private volatile boolean mRunning = true;
		/**
		 * The session id being connected, kept so stopThread can abort the blocking connect.
		 */
		private volatile int mConnectingSID = -1;

		ThreadConnectDev(String uid) {
			mUID = uid;
		}

		void stopThread() {
			mRunning = false;
			// This applies only while the connect is still in progress. Once mSID is set,
			// disconnectSession closes the session instead.
			if (mConnectingSID >= 0 && mSID < 0) {
				IOTCAPIs.IOTC_Connect_Stop_BySID(mConnectingSID);
			}
			// The interrupt wakes the watch loop from its one-second sleep, and the loop then
			// exits.
			interrupt();
		}

		/** A thread that a disconnect or a new connect has replaced tells the listeners nothing more. */
		private void notifyIfCurrent(int state) {
			if (mThreadConnectDev == this) {
				notifySessionInfo(state);
			}
		}

		@Override
		public void run() {
			// CONNECTING is reported before the blocking connect starts.
			notifyIfCurrent(CONNECTION_STATE_CONNECTING);
			// The session id is taken first so that stopThread can stop the parallel connect by
			// that id.
			int sid = IOTCAPIs.IOTC_Get_SessionID();
			mConnectingSID = sid;
			int ret = sid < 0 ? sid : IOTCAPIs.IOTC_Connect_ByUID_Parallel(mUID, sid);
			LogUtils.I(TAG, "IOTC_Connect_ByUID_Parallel(" + mUID + ") returns " + ret);
			// This handles a stop that came during the blocking connect: a session that opened
			// anyway is closed, and nothing is reported.
			if (!mRunning) {
				if (ret >= 0) {
					IOTCAPIs.IOTC_Session_Close(ret);
				}
				return;
			}
			if (ret < 0) {
				notifyDebugSessionInfo(ret);
				// A connect that was stopped on purpose goes only to debugSessionInfo and is not
				// reported as a state.
				if (ret != IOTCAPIs.IOTC_ER_CONNECT_IS_STOPPED) {
					// An unknown device maps to 4, an offline device to 6 (timeout), and any other
					// error to 8.
					notifyIfCurrent(ret == IOTCAPIs.IOTC_ER_UNKNOWN_DEVICE ? CONNECTION_STATE_UNKNOWN_DEVICE
							: ret == IOTCAPIs.IOTC_ER_DEVICE_OFFLINE ? CONNECTION_STATE_TIMEOUT : CONNECTION_STATE_CONNECT_FAILED);
				}
				return;
			}
			St_SInfo info = new St_SInfo();
			// The check fills info with the session's mode: 0 P2P, 1 relay, 2 LAN.
			IOTCAPIs.IOTC_Session_Check(ret, info);
			mSessionMode = info.Mode;
			// told before the channel threads wake, so a channel state (wrong password) is not followed by it
			notifyIfCurrent(CONNECTION_STATE_CONNECTED);
			// The session id is set only after the listeners hear CONNECTED. Then the waiters on
			// mWaitObjectForConnected are woken, under that lock as notifyAll requires.
			mSID = ret;
			synchronized (mWaitObjectForConnected) {
				mWaitObjectForConnected.notifyAll();
			}

			// The loop runs while this session is still the current one. A disconnect or a
			// detected loss moves mSID away from ret, and that ends the loop.
			while (mRunning && mSID == ret) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				int check = IOTCAPIs.IOTC_Session_Check(ret, info);
				// mSID is checked again so that a session the app has already closed is not
				// reported as lost.
				if (check < 0 && mRunning && mSID == ret) {
					LogUtils.E(TAG, "IOTC_Session_Check(" + ret + ") returns " + check);
					mSID = -1;
					IOTCAPIs.IOTC_Session_Close(ret);
					notifyDebugSessionInfo(check);
					// Closed by the remote maps to 3, a remote timeout to 6, and any other error
					// to 8. Setting mSID to -1 above ends the loop on its next pass.
					notifyIfCurrent(check == IOTCAPIs.IOTC_ER_SESSION_CLOSE_BY_REMOTE ? CONNECTION_STATE_DISCONNECTED
							: check == IOTCAPIs.IOTC_ER_REMOTE_TIMEOUT_DISCONNECT ? CONNECTION_STATE_TIMEOUT : CONNECTION_STATE_CONNECT_FAILED);
				}
			}
		}
	}

	private void notifySessionInfo(int state) {
		// The full listeners hear the state before the simple ones. The copy-on-write lists let a
		// listener unregister during the loop.
		for (IRegisterIOTCListener listener : mIOTCListeners) {
			listener.receiveSessionInfo(this, state);
		}
		for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : mSimpleIOTCListeners) {
			listener.receiveSessionInfo(this, state);
		}
	}

	private void notifyDebugSessionInfo(int result) {
		for (IRegisterIOTCListener listener : mIOTCListeners) {
			listener.debugSessionInfo(this, result);
		}
		for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : mSimpleIOTCListeners) {
			listener.debugSessionInfo(this, result);
		}
	}

	// ---- channels ----

	private AVChannel getChannel(int channel) {
		// A linear scan; each channel number has at most one AVChannel because TK_start refuses
		// duplicates.
		for (AVChannel avChannel : mAVChannels) {
			if (avChannel.getChannel() == channel) {
				return avChannel;
			}
		}
		return null;
	}

	public void start(int channel, String account, String password) {
		mViewAcc = account;
		mViewPwd = password;
		TK_start(channel);
	}

	@Override
	public void TK_start(int aVChannel) {
		TK_start(aVChannel, 0);
	}

	/**
	 * Synchronized on the Camera, so two starts of the same channel cannot both pass the duplicate
	 * check. A channel that is already started is left as it is.
	 */
	@Override
	public synchronized void TK_start(int aVChannel, int serviceType) {
		if (getChannel(aVChannel) != null) {
			return;
		}
		AVChannel channel = new AVChannel(aVChannel);
		// Views and snapshot handlers set before the start are handed over. The changed flag marks
		// the view as new for the drawing side.
		channel.mIHardSnapshot = mHardSnapshots.get(aVChannel);
		if (mTextureViews.get(aVChannel) != null) {
			channel.setmTextureView(mTextureViews.get(aVChannel));
			channel.setmIsChanged(true);
		}
		// The channel is listed before its threads start, so sendIOCtrl can queue to it right
		// away.
		mAVChannels.add(channel);
		channel.threadStartDev = new ThreadStartDev(channel, this);
		channel.threadRecvIOCtrl = new ThreadRecvIOCtrl(channel, this);
		channel.threadSendIOCtrl = new ThreadSendIOCtrl(channel, this);
		channel.threadSendJsonIOCtrl = new ThreadSendJsonIOCtrl(channel, this);
		channel.threadStartDev.start();
		channel.threadRecvIOCtrl.start();
		channel.threadSendIOCtrl.start();
		channel.threadSendJsonIOCtrl.start();
	}

	public void stop(int channel) {
		AVChannel avChannel = getChannel(channel);
		if (avChannel == null) {
			return;
		}
		// Media threads stop first, then the channel leaves the list, then its IO-control threads
		// stop and the AV index is cleared.
		stopShow(avChannel);
		stopListening(avChannel);
		TK_stopRecvFrame(channel);
		stopSpeaking(channel);
		TK_stopSendAudioChannel(channel);
		TK_stopRecording(channel);
		mAVChannels.remove(avChannel);
		avChannel.threadStartDev.stopThread();
		avChannel.threadRecvIOCtrl.stopThread();
		avChannel.threadSendIOCtrl.stopThread();
		avChannel.threadSendJsonIOCtrl.stopThread();
		avChannel.setAVIndex(-1);
	}

	@Override
	public void TK_stop(int aVChannel) {
		stop(aVChannel);
	}

	public boolean isChannelConnected(int channel) {
		AVChannel avChannel = getChannel(channel);
		// Both the session and the channel's AV start must be up.
		return mSID >= 0 && avChannel != null && avChannel.getAVIndex() >= 0;
	}

	@Override
	public boolean TK_isChannelConnected(int aVChannel) {
		return isChannelConnected(aVChannel);
	}

	@Override
	public int TK_getAVChannelCount() {
		return mAVChannels.size();
	}

	@Override
	public int TK_getFreeChannelCommand() {
		// Returns -1 when there is no session.
		return mSID < 0 ? -1 : IOTCAPIs.IOTC_Session_Get_Free_Channel(mSID);
	}

	@Override
	public long TK_getServiceTypeOfChannel(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		return avChannel == null ? -1 : avChannel.getServiceType();
	}

	public boolean getMultiStreamSupported(int channel) {
		long type = TK_getServiceTypeOfChannel(channel);
		// Tests bit 0x01 of the service type. For example, type 3 supports both multi-stream and
		// SD-card formatting, and an unknown type -1 supports neither.
		return type >= 0 && (type & SERVICE_TYPE_MULTI_STREAM) != 0;
	}

	public boolean getSDCardFormatSupported(int channel) {
		long type = TK_getServiceTypeOfChannel(channel);
		return type >= 0 && (type & SERVICE_TYPE_SDCARD_FORMAT) != 0;
	}

	/** The streams of the last GETSUPPORTSTREAM reply; never null. */
	public AVIOCTRLDEFs.SStreamDef[] getSupportedStream() {
		return mSupportedStream;
	}

	// ---- IO-controls ----

	public void sendIOCtrl(int channel, int type, byte[] data) {
		AVChannel avChannel = getChannel(channel);
		if (avChannel != null) {
			// The queued entry carries the AV index as it is now, so an entry queued before the AV
			// start carries -1.
			avChannel.getIOCtrlQueue().Enqueue(avChannel.getAVIndex(), type, data);
		} else {
			// If the channel is not started, the command is dropped and only logged.
			LogUtils.E(TAG, "sendIOCtrl(" + channel + ", " + type + "): channel not started");
		}
	}

	@Override
	public void TK_sendIOCtrlToChannel(int aVChannel, int typeIOCTRL, byte[] byteBuffer) {
		sendIOCtrl(aVChannel, typeIOCTRL, byteBuffer);
	}

	@Override
	public void TK_sendJsonIOCtrlToChannel(int aVChannel, String strJson, String[] cmdGUID, int offset) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel != null) {
			// A null or empty GUID array is replaced by a one-element array that holds null.
			avChannel.getJsonIOCtrlQueue().Enqueue(strJson, cmdGUID == null || cmdGUID.length == 0 ? new String[1] : cmdGUID, offset);
		}
	}

	/** Drops the IO-controls not sent yet. */
	public void TK_removeAllCmd() {
		for (AVChannel avChannel : mAVChannels) {
			avChannel.getIOCtrlQueue().removeAll();
			avChannel.getJsonIOCtrlQueue().removeAll();
		}
	}

	// ---- video ----

	public void startShow(int channel, boolean isRGB, boolean isYUV, boolean isOpenAudio) {
		TK_startShow(channel, isRGB, isYUV, isOpenAudio);
	}

	/** isYUV: decode in software (ThreadRecvVideo + ThreadDecodeVideo); else the frames go to the VideoMonitor's MediaCodec. */
	@Override
	public void TK_startShow(int aVChannel, boolean isRGB, boolean isYUV, boolean isOpenAudio) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel == null) {
			LogUtils.E(TAG, "startShow(" + aVChannel + "): channel not started");
			return;
		}
		// Any running show on the channel is stopped first, so at most one receive path is active.
		stopShow(avChannel);
		// The thread fields are set under the channel lock, the same lock that stopShow,
		// stopListening and the talk methods take.
		synchronized (avChannel) {
			avChannel.mHwDecode = !isYUV;
			if (isYUV) {
				ThreadDecodeVideo decode = new ThreadDecodeVideo(avChannel, this);
				avChannel.threadDecVideo = decode;
				avChannel.threadRecvVideo = new ThreadRecvVideo(avChannel, true, this);
				avChannel.threadRecvVideo.start();
				decode.start();
			} else {
				avChannel.threadMediaCodecRecvVideo = new ThreadMediaCodecRecvVideo(avChannel, true, this);
				avChannel.threadMediaCodecRecvVideo.start();
			}
		}
	}

	/** Software decode without a view: the decoded pictures go to the YUV listeners. */
	@Override
	public void TK_startShowWithYUV(int aVChannel, boolean isRGB, boolean isYUV, boolean isOpenAudio) {
		startShowWithCallBack(aVChannel, ThreadDecodeVideo.CALL_BACK_YUV);
	}

	/** Software decode without a view: the decoded pictures go to the RGB listeners (RGB565 when isRGB). */
	@Override
	public void TK_startShowWithRGB(int aVChannel, boolean isRGB, boolean isYUV, boolean isOpenAudio) {
		startShowWithCallBack(aVChannel, isRGB ? ThreadDecodeVideo.CALL_BACK_RGB_565 : ThreadDecodeVideo.CALL_BACK_RGB_8888);
	}

	private void startShowWithCallBack(int channel, int callBackType) {
		// The software path starts first so threadDecVideo exists before its callback type is set.
		// If the channel is not started, nothing is set.
		TK_startShow(channel, false, true, false);
		AVChannel avChannel = getChannel(channel);
		if (avChannel != null && avChannel.threadDecVideo instanceof ThreadDecodeVideo) {
			((ThreadDecodeVideo) avChannel.threadDecVideo).setCallBackType(callBackType);
			// This flag is Camera-wide, not per channel.
			setNoMonitorFlag(true);
		}
	}

	public void stopShow(int channel) {
		AVChannel avChannel = getChannel(channel);
		if (avChannel != null) {
			stopShow(avChannel);
		}
	}

	private void stopShow(AVChannel avChannel) {
		Thread decode;
		// The threads are stopped under the channel lock. The join below runs outside the lock, so
		// the lock is not held for up to a second.
		synchronized (avChannel) {
			if (avChannel.threadRecvVideo != null) {
				avChannel.threadRecvVideo.stopThread();
				avChannel.threadRecvVideo = null;
			}
			decode = avChannel.threadDecVideo;
			avChannel.threadDecVideo = null;
			if (decode instanceof ThreadDecodeVideo) {
				((ThreadDecodeVideo) decode).stopThread();
			}
			if (avChannel.threadMediaCodecRecvVideo != null) {
				avChannel.threadMediaCodecRecvVideo.stopThread();
				avChannel.threadMediaCodecRecvVideo = null;
			}
		}
		// its teardown detaches the view: let it finish before a new show attaches one
		if (decode != null && decode != Thread.currentThread()) {
			try {
				// Waits at most one second, and a decode thread still running after that finishes
				// on its own. When the caller is the decode thread itself, the join is skipped,
				// since it would only wait out the timeout.
				decode.join(1000);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void TK_stopShow(int aVChannel) {
		stopShow(aVChannel);
	}

	@Override
	public void TK_stopShow() {
		for (AVChannel avChannel : mAVChannels) {
			stopShow(avChannel);
		}
	}

	/** Receives the channel's frames for the frame-data listeners, without decoding them (and its audio, when isOpenAudio). */
	@Override
	public void TK_startRecvFrame(int aVChannel, boolean isOpenAudio) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel == null) {
			return;
		}
		// Frames go to the data listeners over the MediaCodec receive path (isYUV false).
		avChannel.mOutputFrameData = true;
		TK_startShow(aVChannel, false, false, false);
		if (isOpenAudio) {
			TK_startRecvAudio(aVChannel);
		}
	}

	@Override
	public void TK_stopRecvFrame(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		// Only a show started for frame data is stopped here, so a normal show keeps running.
		// Audio receiving stops in either case.
		if (avChannel != null && avChannel.mOutputFrameData) {
			avChannel.mOutputFrameData = false;
			stopShow(avChannel);
		}
		TK_stopRecvAudio(aVChannel);
	}

	@Override
	public void TK_setOutputFrameData(int aVChannel, boolean isOpenYUV) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel != null) {
			avChannel.mOutputFrameData = isOpenYUV;
		}
	}

	@Override
	public void TK_setOutputAudioData(int aVChannel, boolean isOpenAudio) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel != null) {
			avChannel.mOutputAudioData = isOpenAudio;
		}
	}

	@Override
	public int TK_getVideoCodecId(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		return avChannel == null ? 0 : avChannel.mVideoCodec;
	}

	/** The view the channel's software decoder draws on (kept for a channel started later). */
	public synchronized void setTextureView(TextureView textureView, int channel) {
		// Kept by channel number so a later TK_start hands the view to the new AVChannel. It is
		// synchronized like TK_start.
		mTextureViews.put(channel, textureView);
		AVChannel avChannel = getChannel(channel);
		if (avChannel != null) {
			avChannel.setmTextureView(textureView);
			avChannel.setmIsChanged(true);
		}
	}

	public synchronized void registerHardSnapshot(IHardSnapshot snapshot, int channel) {
		mHardSnapshots.put(channel, snapshot);
		AVChannel avChannel = getChannel(channel);
		if (avChannel != null) {
			avChannel.mIHardSnapshot = snapshot;
		}
	}

	public synchronized void unregisterHardSnapshot(int channel) {
		mHardSnapshots.remove(channel);
		AVChannel avChannel = getChannel(channel);
		if (avChannel != null) {
			avChannel.mIHardSnapshot = null;
		}
	}

	// ---- snapshot ----

	/** The next decoded picture of the channel is saved to fileName, then OnSnapshotComplete is called. */
	@Override
	public void TK_setSnapshot(int aVChannel, String fileName) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel != null) {
			// snapPath is written before the volatile flag, so a thread that sees isSnapshot true
			// also sees the path.
			avChannel.snapPath = fileName;
			avChannel.isSnapshot = true;
		}
	}

	@Override
	public boolean TK_setSnapshotByCurrentBitmap(int aVChannel, String filePath, long cmpRate) {
		return TK_setSnapshotByCurrentBitmap(aVChannel, filePath, cmpRate, true);
	}

	/** Saves the picture shown now; cmpRate is the largest file size in bytes (0: the default). */
	@Override
	public boolean TK_setSnapshotByCurrentBitmap(int aVChannel, String filePath, long cmpRate, boolean isSavePreview) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel == null || avChannel.mIHardSnapshot == null) {
			return false;
		}
		// Uses the video size the channel last stored.
		return avChannel.mIHardSnapshot.hardSnapshot(filePath, cmpRate, avChannel.mVideoWidth, avChannel.mVideoHeight, isSavePreview);
	}

	public int getSnapshotCount() {
		return mSnapshotCount;
	}

	public void setSnapshotCount(int count) {
		mSnapshotCount = count;
	}

	public void SetCameraListener(CameraListener listener) {
		mCameraListener = listener;
	}

	@Override
	public void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener listener) {
		mSimpleCameraListener = listener;
	}

	// ---- recording ----

	/** Records the channel (recType is the channel) to an MP4 file; the long is the longest recording in ms (0: no limit). */
	@Override
	public boolean TK_startRecordingForChannel(String saveVideoPath, boolean isSaveAudio, int recType, long customBitrate) {
		return startRecording(saveVideoPath, isSaveAudio, recType, customBitrate);
	}

	@Override
	public boolean TK_startRecordingForChannel(String saveVideoPath, boolean isNeedCustomBitrate, int customBitrate) {
		return startRecording(saveVideoPath, true, customBitrate, 0);
	}

	@Override
	public boolean TK_startRecordingWithoutAudio(String saveVideoPath, boolean isNeedCustomBitrate, int customBitrate, long recType) {
		return startRecording(saveVideoPath, false, customBitrate, recType);
	}

	private boolean startRecording(String path, boolean withAudio, int channel, long maxMs) {
		// Only a started channel can record.
		if (getChannel(channel) == null) {
			return false;
		}
		// Any earlier recording of the channel is ended first, so the map holds only the latest
		// one.
		TK_stopRecording(channel);
		LocalRecording recording = new LocalRecording(path, withAudio, maxMs);
		if (!recording.startRecording()) {
			return false;
		}
		// Stored only after a successful start, so a failed start leaves no entry.
		synchronized (mLocalRecordings) {
			mLocalRecordings.put(channel, recording);
		}
		return true;
	}

	/** Ends the channel's recording; false if none was going or nothing was recorded. */
	@Override
	public boolean TK_stopRecording(int recType) {
		LocalRecording recording;
		synchronized (mLocalRecordings) {
			// The entry is removed under the map lock, so two stops cannot both end the same
			// recording.
			recording = mLocalRecordings.remove(recType);
		}
		return recording != null && recording.stopRecording();
	}

	public boolean stopRecording(int channel) {
		return TK_stopRecording(channel);
	}

	public LocalRecording getmLocalRecording(int channel) {
		synchronized (mLocalRecordings) {
			return mLocalRecordings.get(channel);
		}
	}

	/** The thumbnail file of the recording just started. */
	public void setThumbnailPath(String path, Context context) {
		mThumbnailPath = path;
		mThumbnailContext = context;
	}

	// ---- listen ----

	/** Receives and decodes the channel's audio; it is played while listening is true (else only recorded). */
	public void startListening(int channel, boolean listening) {
		AVChannel avChannel = getChannel(channel);
		if (avChannel == null) {
			return;
		}
		synchronized (avChannel) {
			// If both threads already run, only the play switch changes. For example,
			// startListening(0, false) after startListening(0, true) keeps decoding but stops
			// playing.
			if (avChannel.threadRecvAudio != null && avChannel.threadDecodeAudio != null) {
				avChannel.threadDecodeAudio.setListening(listening);
				return;
			}
			ThreadRecvAudio recv = new ThreadRecvAudio(avChannel, this);
			ThreadDecodeAudio decode = new ThreadDecodeAudio(avChannel, this);
			avChannel.threadRecvAudio = recv;
			avChannel.threadDecodeAudio = decode;
			// The switch is set before the threads start, so the decoder begins in the requested
			// mode.
			decode.setListening(listening);
			recv.start();
			decode.start();
		}
	}

	public void stopListening(int channel) {
		AVChannel avChannel = getChannel(channel);
		if (avChannel != null) {
			stopListening(avChannel);
		}
	}

	private void stopListening(AVChannel avChannel) {
		synchronized (avChannel) {
			// The receive, decode and play threads are stopped and cleared under the channel lock
			// that startListening also takes.
			if (avChannel.threadRecvAudio != null) {
				avChannel.threadRecvAudio.stopThread();
				avChannel.threadRecvAudio = null;
			}
			if (avChannel.threadDecodeAudio != null) {
				avChannel.threadDecodeAudio.stopThread();
				avChannel.threadDecodeAudio = null;
			}
			if (avChannel.mThreadPlayAudio != null) {
				avChannel.mThreadPlayAudio.stopThread();
				avChannel.mThreadPlayAudio = null;
			}
		}
	}

	@Override
	public void TK_startSoundToPhone(int aVChannel, boolean isOpenAudio) {
		startListening(aVChannel, isOpenAudio);
	}

	@Override
	public void TK_stopSoundToPhone(int aVChannel) {
		stopListening(aVChannel);
	}

	/** Receives the channel's audio frames for the video-data listeners, without decoding them. */
	@Override
	public void TK_startRecvAudio(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		// At most one receive-only audio thread per channel; a second call does nothing.
		if (avChannel != null && avChannel.threadOnlyRecvAudioData == null) {
			ThreadOnlyRecvAudioData thread = new ThreadOnlyRecvAudioData(avChannel, this);
			avChannel.threadOnlyRecvAudioData = thread;
			thread.start();
		}
	}

	@Override
	public void TK_stopRecvAudio(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel != null && avChannel.threadOnlyRecvAudioData != null) {
			avChannel.threadOnlyRecvAudioData.stopThread();
			avChannel.threadOnlyRecvAudioData = null;
		}
	}

	@Override
	public int TK_getAudioOutputCodecId(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		return avChannel == null ? -1 : avChannel.mAudioListenerCodec;
	}

	@Override
	public void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener listener) {
		mSimpleOnAudioListener = listener;
	}

	@Override
	public void TK_unregisterAudioListener() {
		mSimpleOnAudioListener = null;
	}

	/** Writes PCM to the camera's speaker track (started by listening). */
	@Override
	public void TK_playAECAudio(byte[] audioData, int off, int len, boolean isAudioPlay) {
		IOTCAudioTrack track = mAudioTrack;
		// Nothing is written when there is no track or when isAudioPlay is false.
		if (isAudioPlay && track != null) {
			track.write(audioData, off, len);
		}
	}

	// ---- talk ----

	/** Sends the microphone to the camera on the channel's session. */
	public void startSpeaking(int channel) {
		TK_startSoundToDevice(channel, false);
	}

	public void stopSpeaking(int channel) {
		TK_stopSoundToDevice(channel);
	}

	@Override
	public void TK_startSoundToDevice(int aVChannel, boolean isOpenTwoWay) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel == null) {
			return;
		}
		synchronized (avChannel) {
			// At most one talk thread per channel; a repeated start is ignored.
			if (avChannel.threadSendAudio == null) {
				avChannel.threadSendAudio = new ThreadSendAudio(avChannel, this, false, 0);
				avChannel.threadSendAudio.start();
			}
		}
	}

	@Override
	public void TK_startSoundToDevice(int aVChannel, boolean isOpenTwoWay, int AudioInpCodecId) {
		// The codec is stored before the talk thread is created.
		TK_setAudioInputCodecId(aVChannel, AudioInpCodecId);
		TK_startSoundToDevice(aVChannel, isOpenTwoWay);
	}

	@Override
	public void TK_stopSoundToDevice(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel == null) {
			return;
		}
		synchronized (avChannel) {
			if (avChannel.threadSendAudio != null) {
				avChannel.threadSendAudio.stopThread();
				avChannel.threadSendAudio = null;
			}
		}
	}

	@Override
	public int TK_getAudioInputCodecId(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		return avChannel == null ? -1 : avChannel.mAudioSpeakCodec;
	}

	@Override
	public void TK_setAudioInputCodecId(int aVChannel, int setCodecId) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel != null) {
			avChannel.mAudioSpeakCodec = setCodecId;
		}
	}

	/** Opens the talk channel fed by TK_sendAecAudio (PCM the caller captured). */
	@Override
	public void TK_startSendAudioChannel(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel == null) {
			return;
		}
		synchronized (avChannel) {
			if (avChannel.threadSendAudioForAEC == null) {
				avChannel.threadSendAudioForAEC = new ThreadSendAudioForAEC(avChannel, this);
				avChannel.threadSendAudioForAEC.start();
			}
		}
	}

	@Override
	public void TK_stopSendAudioChannel(int aVChannel) {
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel == null) {
			return;
		}
		synchronized (avChannel) {
			if (avChannel.threadSendAudioForAEC != null) {
				avChannel.threadSendAudioForAEC.stopThread();
				avChannel.threadSendAudioForAEC = null;
			}
		}
	}

	@Override
	public void TK_sendAecAudio(int aVChannel, byte[] audioData, int nLength, boolean isNeedAppendHead) {
		// The first call opens the talk channel, and later calls find it already open.
		TK_startSendAudioChannel(aVChannel);
		AVChannel avChannel = getChannel(aVChannel);
		if (avChannel != null && avChannel.threadSendAudioForAEC != null) {
			// Queues the caller's buffer and its length for the talk thread to send.
			SendAudioInfo info = new SendAudioInfo();
			info.audioData = audioData;
			info.dataLength = nLength;
			avChannel.threadSendAudioForAEC.add(info);
		}
	}

	@Override
	public void TK_startAcousticEchoCanceler() {
		// Changes only the Camera-wide switch; other code reads it through ismUseAEC.
		mUseAEC = true;
	}

	@Override
	public void TK_stopAcousticEchoCanceler() {
		mUseAEC = false;
	}

	@Override
	public void TK_setAcousticEchoCancelerDelaySize(int aVChannel, int delaySize) {
		mAECDelaySize = delaySize;
	}

	// ---- listeners ----

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		// Null and duplicate listeners are refused with false.
		if (listener == null || mIOTCListeners.contains(listener)) {
			return false;
		}
		return mIOTCListeners.add(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return mIOTCListeners.remove(listener);
	}

	@Override
	public boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
		if (listener == null || mSimpleIOTCListeners.contains(listener)) {
			return false;
		}
		return mSimpleIOTCListeners.add(listener);
	}

	@Override
	public boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
		// The built-in reply listener cannot be removed, so the stream list and event count stay
		// current.
		return listener != mReplyListener && mSimpleIOTCListeners.remove(listener);
	}

	@Override
	public boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener) {
		return !mSimpleVideoDataListeners.contains(listener) && mSimpleVideoDataListeners.add(listener);
	}

	@Override
	public boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener) {
		return mSimpleVideoDataListeners.remove(listener);
	}

	@Override
	public void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener listener) {
		mSimpleFrameInfoListener = listener;
	}

	@Override
	public void TK_unRegisterFrameInfoListener() {
		mSimpleFrameInfoListener = null;
	}

	@Override
	public boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener) {
		return !mSimpleKYSDKListeners.contains(listener) && mSimpleKYSDKListeners.add(listener);
	}

	@Override
	public boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener) {
		return mSimpleKYSDKListeners.remove(listener);
	}

	@Override
	public boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener listener) {
		return !mYuvListeners.contains(listener) && mYuvListeners.add(listener);
	}

	@Override
	public boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener listener) {
		return mYuvListeners.remove(listener);
	}

	@Override
	public boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener listener) {
		return !mRgbListeners.contains(listener) && mRgbListeners.add(listener);
	}

	@Override
	public boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener listener) {
		return mRgbListeners.remove(listener);
	}

	@Override
	public boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener listener) {
		return !mDisplayYuvListeners.contains(listener) && mDisplayYuvListeners.add(listener);
	}

	@Override
	public boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener listener) {
		return mDisplayYuvListeners.remove(listener);
	}

	@Override
	public void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener listener) {
		mSimpleOnDecodeListener = listener;
	}

	// ---- RDT file transfer: the stand-in network has none ----

	@Override
	public void TK_initRDT() {
		// Only logged. The other RDT methods below do nothing, and the register calls return
		// false.
		LogUtils.E(TAG, "RDT is not supported");
	}

	@Override
	public void TK_readRDT(String filename) {
	}

	@Override
	public void TK_createRDT(int aVChannel) {
	}

	@Override
	public void TK_writeRDT(byte[] buf) {
	}

	@Override
	public void TK_exitRDT() {
	}

	@Override
	public void TK_destroyRDT() {
	}

	@Override
	public void TK_createExitRDT() {
	}

	@Override
	public void TK_connectRDT(int aVChannel) {
	}

	@Override
	public boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener) {
		return false;
	}

	@Override
	public boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener) {
		return false;
	}

	@Override
	public void TK_downloadData(String UID, int aVChannel) {
		LogUtils.E(TAG, "download is not supported");
	}

	// ---- state the threads share ----

	public int getmSID() {
		return mSID;
	}

	public int getMSID() {
		return mSID;
	}

	public Object getmWaitObjectForConnected() {
		// The lock that is notified when a session opens. ThreadConnectDev calls notifyAll on it
		// after setting mSID.
		return mWaitObjectForConnected;
	}

	public List<AVChannel> getmAVChannels() {
		// Returns the live copy-on-write list itself, so looping over it does not fail while
		// channels are added or removed.
		return mAVChannels;
	}

	public String getmDevUID() {
		return mDevUID;
	}

	public String getViewAcc() {
		return mViewAcc;
	}

	public String getViewPwd() {
		return mViewPwd;
	}

	public int[] getResend() {
		// Returns the array itself, not a copy, so a write to element 0 changes what getbResend
		// reads.
		return mResend;
	}

	/** 1 when the AV channel resends lost packets. */
	public int getbResend() {
		return mResend[0];
	}

	public int[] getTalkResend() {
		return mTalkResend;
	}

	public List<IRegisterIOTCListener> getmIOTCListeners() {
		return mIOTCListeners;
	}

	public List<InterfaceCtrl.SimpleIRegisterIOTCListener> getSimpleIRegisterIOTCListeners() {
		return mSimpleIOTCListeners;
	}

	public List<InterfaceCtrl.SimpleKYSDKListener> getmSimpleKYSDKListeners() {
		return mSimpleKYSDKListeners;
	}

	public List<InterfaceCtrl.IRegisterVideoDataListener> getmVideoDataListeners() {
		return mVideoDataListeners;
	}

	public List<InterfaceCtrl.SimpleIRegisterVideoDataListener> getSimpleIRegisterVideoDataListeners() {
		return mSimpleVideoDataListeners;
	}

	public List<InterfaceCtrl.OnDecoderYuvListener> getOnDecoderYuvListeners() {
		return mYuvListeners;
	}

	public List<InterfaceCtrl.OnDecoderRgbListener> getOnDecoderRgbListeners() {
		return mRgbListeners;
	}

	public InterfaceCtrl.IRegisterFrameInfoListener getIRegisterFrameInfoListener() {
		return mFrameInfoListener;
	}

	public InterfaceCtrl.SimpleIRegisterFrameInfoListener getSimpleIRegisterFrameInfoListener() {
		return mSimpleFrameInfoListener;
	}

	public InterfaceCtrl.OnDecodeListener getOnDecodeListener() {
		return mOnDecodeListener;
	}

	public InterfaceCtrl.SimpleOnDecodeListener getSimpleOnDecodeListener() {
		return mSimpleOnDecodeListener;
	}

	public CameraListener getmCameraListener() {
		return mCameraListener;
	}

	public InterfaceCtrl.SimpleCameraListener getSimpleCameraListener() {
		return mSimpleCameraListener;
	}

	public InterfaceCtrl.OnAudioListener getOnAudioListener() {
		return mOnAudioListener;
	}

	public InterfaceCtrl.SimpleOnAudioListener getSimpleOnAudioListener() {
		return mSimpleOnAudioListener;
	}

	public AudioProcess getmAudioProcess() {
		return mAudioProcess;
	}

	public IOTCAudioTrack getmAudioTrack() {
		return mAudioTrack;
	}

	public void setmAudioTrack(IOTCAudioTrack audioTrack) {
		mAudioTrack = audioTrack;
	}

	public AudioRecord getmAudioRecord() {
		return mAudioRecord;
	}

	public void setmAudioRecord(AudioRecord audioRecord) {
		mAudioRecord = audioRecord;
	}

	public AcousticEchoCanceler getmAcousticEchoCanceler() {
		return mAcousticEchoCanceler;
	}

	public void setmAcousticEchoCanceler(AcousticEchoCanceler acousticEchoCanceler) {
		mAcousticEchoCanceler = acousticEchoCanceler;
	}

	public boolean ismUseAEC() {
		return mUseAEC;
	}

	public boolean ismInitAudio() {
		return mInitAudio;
	}

	public void setmInitAudio(boolean initAudio) {
		mInitAudio = initAudio;
	}

	public boolean ismInitPlayAudio() {
		return mInitPlayAudio;
	}

	public void setmInitPlayAudio(boolean initPlayAudio) {
		mInitPlayAudio = initPlayAudio;
	}

	public void setmDecAudioTime(long decAudioTime) {
		mDecAudioTime = decAudioTime;
	}

	public boolean getNoMonitorFlag() {
		// Set by the callback-only show paths in startShowWithCallBack.
		return mNoMonitorFlag;
	}

	public void setNoMonitorFlag(boolean noMonitorFlag) {
		mNoMonitorFlag = noMonitorFlag;
	}

	public int getnRecvFrmPreSec() {
		return nRecvFrmPreSec;
	}

	public void setnRecvFrmPreSec(int count) {
		nRecvFrmPreSec = count;
	}

	public int getRecvFrmPreSec() {
		return nRecvFrmPreSec;
	}

	public int getnDispFrmPreSec() {
		return nDispFrmPreSec;
	}

	public void setnDispFrmPreSec(int count) {
		nDispFrmPreSec = count;
	}

	public int getDispFrmPreSec() {
		return nDispFrmPreSec;
	}

	public int getnFlowTotalFPSCount() {
		return nFlowTotalFPSCount;
	}

	public void setnFlowTotalFPSCount(int count) {
		nFlowTotalFPSCount = count;
	}

	public long getIpCamStartTime() {
		return mIpCamStartTime;
	}

	public void setIpCamStartTime(long time) {
		mIpCamStartTime = time;
	}

	/** Event reports counted since the last reset. */
	public synchronized void resetEventCount() {
		// Synchronized like the increment in mReplyListener, so a reset and a count never
		// interleave.
		mEventCount = 0;
	}
}
