/*
 * A camera's services are learned per channel from the listener that the constructor registers:
 * each connected channel's service type goes into serviceTypes, and the feature getters test bits
 * of it. Until a channel has connected, its type reads as 0 and every feature reads as
 * unsupported.
 */
package com.tutk.P2PCam264;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.P2PCam264.DELUX.IState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A saved camera: the P2P Camera with its id for this launch (UUID), its grid row's state, and what the
 * camera answered about itself, which stays known while a channel reconnects.
 */
public class MyCamera extends Camera {

	public String mUID;
	/**
	 * Random per instance: a camera built again gets a new UUID, so lookups by UID and UUID only
	 * find the instance that handed out this value.
	 */
	private final String mUUID = UUID.randomUUID().toString();
	/** the row of the home grid that shows this camera */
	public IState iState;
	/** the row's show has decoded its first frame */
	public boolean isStartShowLive = false;
	public int LastAudioMode;

	/** each channel's service type, from the camera's answer to the channel's login */
	private final Map<Integer, Long> serviceTypes = new ConcurrentHashMap<>();

	public MyCamera(String name, String uid, String account, String password) {
		super(name, uid, account, password);
		mUID = uid;
		// Registered in the constructor so that no channel can connect before the type is
		// recorded.
		TK_registerIOTCListener(new InterfaceCtrl.SimpleIRegisterIOTCListener() {
			@Override
			public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
				if (resultCode == CONNECTION_STATE_CONNECTED)
					serviceTypes.put(avChannel, TK_getServiceTypeOfChannel(avChannel));
			}
		});
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	@Override
	public boolean getMultiStreamSupported(int channel) {
		return (serviceType(channel) & SERVICE_TYPE_MULTI_STREAM) != 0;
	}

	@Override
	public boolean getSDCardFormatSupported(int channel) {
		return (serviceType(channel) & SERVICE_TYPE_SDCARD_FORMAT) != 0;
	}

	private long serviceType(int channel) {
		Long type = serviceTypes.get(channel);
		// An unknown channel or a negative type both read as 0; a stored -1 thus makes
		// getMultiStreamSupported false.
		return (type == null || type < 0) ? 0 : type;
	}
}
