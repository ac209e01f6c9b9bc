/*
 * Mutable record shared by reference: screens find an entry in InitCamActivity.DeviceList and
 * change its fields in place, so every holder of the entry sees the change. Only Status has a
 * setter; the other fields are assigned directly.
 */
package com.tutk.P2PCam264;

import android.graphics.Bitmap;

/**
 * One saved camera as the screens show it: a row of table device plus its state on the home screen.
 * UUID is the MyCamera's per-launch id and joins this entry to its camera.
 */
public class DeviceInfo {
	/**
	 * The _id of the camera's database row.
	 */
	public long DBID;
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	/** localized connection status text (DeviceAdapter maps it back to a state code) */
	public String Status;
	public int EventNotification;
	public int ChannelIndex;
	public Bitmap Snapshot;
	/**
	 * Defaults to true, and InitCamActivity overwrites it from the ask_format_sdcard column.
	 */
	public boolean ShowTipsForFormatSDCard = true;
	/**
	 * Starts false; the constructor does not set it.
	 */
	public boolean Online = false;

	public DeviceInfo(long dbId, String uuid, String nickName, String uid, String viewAccount, String viewPassword,
			String status, int eventNotification, int channelIndex, Bitmap snapshot) {
		DBID = dbId;
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
		Status = status;
		EventNotification = eventNotification;
		ChannelIndex = channelIndex;
		Snapshot = snapshot;
	}

	public void setStatus(String status) {
		Status = status;
	}
}
