// Stand-in for the P2P library's native session module (JNI in the real app): sessions, free
// channels, LAN search and versions, served by the in-process simulated camera network
// (simcam.SimNetwork); nothing leaves the process.
package com.tutk.IOTC;

import simcam.SimNetwork;

public class IOTCAPIs
{
	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_INVALID_SID = -14;
	public static final int IOTC_ER_UNKNOWN_DEVICE = -15;
	public static final int IOTC_ER_SESSION_CLOSE_BY_REMOTE = -22;
	public static final int IOTC_ER_REMOTE_TIMEOUT_DISCONNECT = -23;
	public static final int IOTC_ER_CONNECT_IS_STOPPED = -27;
	public static final int IOTC_ER_NO_FREE_CHANNEL = -31;
	public static final int IOTC_ER_DEVICE_OFFLINE = -90;

	/** The stand-in's version, 1.2.0.0 packed a.b.c.d into one int. */
	public static final int IOTC_VERSION = 0x01020000;

	/**
	 * udpPort is not passed on and no socket is bound in this stub, unlike the library, which
	 * binds the given UDP port, or any free one for 0.
	 */
	public static int IOTC_Initialize2(int udpPort)
	{
		return SimNetwork.get().initialize();
	}

	public static int IOTC_DeInitialize()
	{
		return SimNetwork.get().deInitialize();
	}

	public static int IOTC_Get_Version(int[] version)
	{
		version[0] = IOTC_VERSION;
		return IOTC_ER_NoERROR;
	}

	public static int IOTC_Get_SessionID()
	{
		return SimNetwork.get().newSessionId();
	}

	/** Connects session sid to the camera with this UID: sid, or IOTC_ER_UNKNOWN_DEVICE / _DEVICE_OFFLINE / _CONNECT_IS_STOPPED. */
	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid)
	{
		return SimNetwork.get().connect(uid, sid);
	}

	public static int IOTC_Connect_Stop_BySID(int sid)
	{
		return SimNetwork.get().connectStop(sid);
	}

	public static void IOTC_Session_Close(int sid)
	{
		SimNetwork.get().sessionClose(sid);
	}

	public static int IOTC_Session_Check(int sid, St_SInfo info)
	{
		return SimNetwork.get().sessionCheck(sid, info);
	}

	public static int IOTC_Session_Get_Free_Channel(int sid)
	{
		return SimNetwork.get().freeChannel(sid);
	}

	public static int IOTC_Session_Channel_OFF(int sid, int channel)
	{
		return SimNetwork.get().channelOff(sid, channel);
	}

	public static int IOTC_Get_Nat_Type()
	{
		return SimNetwork.NAT_TYPE;
	}

	/** The cameras of the simulated network that answer a LAN search, or an empty array. */
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] count, int timeoutMs)
	{
		return SimNetwork.get().lanSearch(count, timeoutMs);
	}
}
