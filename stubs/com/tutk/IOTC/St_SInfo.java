// Stand-in for the native library's session info record, filled by IOTCAPIs.IOTC_Session_Check.
package com.tutk.IOTC;

public class St_SInfo
{
	/** 0 P2P, 1 relay, 2 LAN */
	public byte Mode;
	public byte NatType;
}
