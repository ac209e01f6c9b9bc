package com.tutk.P2PCam264;

import com.tutk.IOTC.Camera;
import com.tutk.P2PCam264.DELUX.IState;

import java.util.UUID;

/** A saved camera: the P2P Camera with its id for this launch (UUID) and its grid row's state. */
public class MyCamera extends Camera {

	public String mUID;
	private final String mUUID = UUID.randomUUID().toString();
	/** the row of the home grid that shows this camera */
	public IState iState;
	/** the row's show has decoded its first frame */
	public boolean isStartShowLive = false;
	public int LastAudioMode;

	public MyCamera(String name, String uid, String account, String password) {
		super(name, uid, account, password);
		mUID = uid;
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}
}
