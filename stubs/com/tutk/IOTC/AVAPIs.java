// Stand-in for the P2P library's native AV module (JNI in the real app). Every call goes to the
// in-process simulated camera network in simcam.SimNetwork; nothing leaves the process.
package com.tutk.IOTC;

import simcam.SimNetwork;

public class AVAPIs
{
	public static final int AV_ER_INVALID_ARG = -20000;
	public static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;
	public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20007;
	public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_TIMEOUT = -20011;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_LOSED_THIS_FRAME = -20014;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
	public static final int AV_ER_CLIENT_EXIT = -20018;
	public static final int AV_ER_SERVER_EXIT = -20021;

	/** The stand-in's version, 1.2.0.0 packed a.b.c.d into one int. */
	public static final int AV_VERSION = 0x01020000;

	public static int avInitialize(int maxChannels)
	{
		return SimNetwork.get().avInitialize(maxChannels);
	}

	public static int avDeInitialize()
	{
		return SimNetwork.get().avDeInitialize();
	}

	public static int avGetAVApiVer()
	{
		// Always returns the fixed AV_VERSION, whereas the native library reports the version of
		// its own build.
		return AV_VERSION;
	}

	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int channel, int[] resend)
	{
		return SimNetwork.get().clientStart(sid, account, password, timeoutSec, servType, channel, resend);
	}

	public static int avClientStop(int avIndex)
	{
		return SimNetwork.get().clientStop(avIndex);
	}

	public static int avClientExit(int sid, int channel)
	{
		return SimNetwork.get().clientExit(sid, channel);
	}

	public static int avSendIOCtrl(int avIndex, int type, byte[] data, int length)
	{
		return SimNetwork.get().sendIOCtrl(avIndex, type, data, length);
	}

	public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxLength, int timeoutMs)
	{
		return SimNetwork.get().recvIOCtrl(avIndex, type, buf, maxLength, timeoutMs);
	}

	public static int avSendIOCtrlExit(int avIndex)
	{
		return SimNetwork.get().sendIOCtrlExit(avIndex);
	}

	public static int avRecvFrameData2(int avIndex, byte[] buf, int maxLength, int[] outBufSize, int[] outFrameSize,
			byte[] frameInfo, int frameInfoMax, int[] outFrameInfoSize, int[] frameNo)
	{
		return SimNetwork.get().recvFrame(avIndex, buf, maxLength, outBufSize, outFrameSize, frameInfo, frameInfoMax, outFrameInfoSize, frameNo);
	}

	public static int avRecvAudioData(int avIndex, byte[] buf, int maxLength, byte[] frameInfo, int frameInfoMax, int[] frameNo)
	{
		return SimNetwork.get().recvAudio(avIndex, buf, maxLength, frameInfo, frameInfoMax, frameNo);
	}

	public static int avClientCleanBuf(int avIndex)
	{
		return SimNetwork.get().cleanBuf(avIndex, true, true);
	}

	public static int avClientCleanVideoBuf(int avIndex)
	{
		return SimNetwork.get().cleanBuf(avIndex, true, false);
	}

	public static int avClientCleanAudioBuf(int avIndex)
	{
		return SimNetwork.get().cleanBuf(avIndex, false, true);
	}

	public static int avServStart2(int sid, String account, String password, int timeoutSec, int servType, int channel)
	{
		// The account, password and service type are ignored, so any credentials open a server
		// session here; the native avServStart2 instead checks a connecting client's view account
		// and password against them.
		return SimNetwork.get().servStart(sid, channel, timeoutSec, null);
	}

	public static int avServStart3(int sid, String account, String password, int timeoutSec, int servType, int channel, int[] resend)
	{
		return SimNetwork.get().servStart(sid, channel, timeoutSec, resend);
	}

	public static int avServStop(int avIndex)
	{
		return SimNetwork.get().servStop(avIndex);
	}

	public static int avServExit(int sid, int channel)
	{
		return SimNetwork.get().servExit(sid, channel);
	}

	public static int avSendAudioData(int avIndex, byte[] data, int length, byte[] frameInfo, int frameInfoLength)
	{
		return SimNetwork.get().sendAudio(avIndex, data, length, frameInfo, frameInfoLength);
	}

	public static int avServResetBuffer(int avIndex, int what, int timeoutMs)
	{
		// The what and timeoutMs arguments are ignored and only avIndex reaches the simulated
		// network, whereas the native call resets the chosen target buffer and waits up to the
		// timeout.
		return SimNetwork.get().servResetBuffer(avIndex);
	}
}
