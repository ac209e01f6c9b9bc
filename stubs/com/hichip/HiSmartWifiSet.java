// Stand-in for the camera maker's smart-connection library (native on a phone): it broadcasts the
// home network's SSID, password and auth mode in encoded packets that a camera not yet on any
// network picks up. Here the broadcast reaches the simulated cameras (simcam): each online camera
// that is not on the network yet joins the given one, so a LAN search finds it afterwards.
package com.hichip;

import simcam.SimCamera;
import simcam.SimNetwork;

public class HiSmartWifiSet
{
	public static void HiStartSmartConnection(String ssid, String password, byte authMode)
	{
		for (SimCamera camera : SimNetwork.get().cameras()) {
			if (camera.isOnline() && !camera.lan) {
				camera.joinWifi(ssid, password, 0, authMode);
				camera.lan = true;
			}
		}
	}

	public static void HiStopSmartConnection()
	{
	}
}
