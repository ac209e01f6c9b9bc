// Stand-in for the native library's LAN search record, returned by IOTCAPIs.IOTC_Lan_Search.
package com.tutk.IOTC;

public class st_LanSearchInfo
{
	/** the camera's UID, NUL padded */
	public byte[] UID = new byte[21];
	/** dotted address, NUL padded */
	public byte[] IP = new byte[17];
	public int port;
}
