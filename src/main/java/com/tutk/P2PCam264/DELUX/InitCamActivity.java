/*
 * Subclasses get every saved camera loaded and connected as soon as the activity is created, and
 * react through the empty protected hooks. Camera.init must run before initCameraList, because the
 * list connects cameras right away; INIT_CAMERA_LIST_OK fires once every camera has been started.
 * IO control replies are matched back to their DeviceInfo by list position, which relies on both
 * lists keeping the same length and order. A separate listener per camera sends the info requests
 * after each channel 0 login and removes itself when the last reply arrives.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import java.util.ArrayList;
import java.util.List;

import general.DatabaseManager;

/**
 * Base of the home screen: starts the P2P library, loads the saved cameras from table device into the
 * parallel lists DeviceList and CameraList (before onCreate returns), connects and starts each one, asks
 * each for its device info, and hands the cameras' device-info, SD-format and event replies to the hooks
 * below on the UI thread.
 */
public class InitCamActivity extends Activity implements IRegisterIOTCListener {

	/**
	 * Static, so other screens read the same entries; initCameraList adds to both lists in step,
	 * so an index means the same camera in each.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<>();
	public static List<MyCamera> CameraList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initCameraList, which creates and connects cameras.
		Camera.init();
		initCameraList();
	}

	private void initCameraList() {
		// The lists are static and outlive the activity, so they are cleared first to keep a
		// recreated activity from duplicating entries.
		DeviceList.clear();
		CameraList.clear();

		DatabaseManager manager = new DatabaseManager(this);
		SQLiteDatabase db = manager.getReadableDatabase();
		// Columns are read below by position, so their order here fixes indices 0 to 10; sorting
		// by _id keeps the cameras in the order they were saved.
		Cursor cursor = db.query(DatabaseManager.TABLE_DEVICE, new String[] { "_id", "dev_nickname", "dev_uid", "dev_name",
				"dev_pwd", "view_acc", "view_pwd", "event_notification", "camera_channel", "snapshot", "ask_format_sdcard" },
				null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			long db_id = cursor.getLong(0);
			String nickname = cursor.getString(1);
			String uid = cursor.getString(2);
			String view_acc = cursor.getString(5);
			String view_pwd = cursor.getString(6);
			int event_notification = cursor.getInt(7);
			int channel = cursor.getInt(8);
			byte[] snapshotBytes = cursor.getBlob(9);
			// A null or empty blob gives no snapshot instead of being decoded.
			Bitmap snapshot = (snapshotBytes != null && snapshotBytes.length > 0)
					? BitmapFactory.decodeByteArray(snapshotBytes, 0, snapshotBytes.length) : null;

			// The camera is built first because its UUID is copied into the DeviceInfo.
			MyCamera camera = new MyCamera(nickname, uid, view_acc, view_pwd);
			// Status starts as an empty string.
			DeviceInfo deviceInfo = new DeviceInfo(db_id, camera.getUUID(), nickname, uid, view_acc, view_pwd, "",
					event_notification, channel, snapshot);
			// A stored 1 keeps the SD-card format tip on; any other value turns it off.
			deviceInfo.ShowTipsForFormatSDCard = cursor.getInt(10) == 1;
			DeviceList.add(deviceInfo);
			CameraList.add(camera);
		}
		cursor.close();
		db.close();

		// Cameras connect only after the cursor and database are closed, so every camera is
		// already in both lists before any of its callbacks can look it up.
		for (int i = 0; i < CameraList.size(); i++) {
			MyCamera camera = CameraList.get(i);
			DeviceInfo deviceInfo = DeviceList.get(i);
			// This activity receives every reply and passes it on to the hooks through
			// receiveIOCtrlData.
			camera.registerIOTCListener(this);
			// Each camera gets its own DeviceInfoRequest, because each one unregisters only from
			// its own camera.
			camera.TK_registerIOTCListener(new DeviceInfoRequest());
			camera.connect(deviceInfo.UID);
			// Channel 0 starts with the saved view account and password; its login, reported
			// through receiveChannelInfo, triggers the info requests.
			camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
		}
		LogUtils.I("InitCamActivity", "cameras loaded: " + CameraList.size());
		// Called synchronously once every camera has been started, including when the table has no
		// rows.
		INIT_CAMERA_LIST_OK();
	}

	/**
	 * Asks a camera for its device info, streams, audio format and time zone each time its channel 0 logs in
	 * (the grid reconnects each row it shows, which drops what was asked before), until the last reply comes
	 * (the camera answers in the order asked).
	 */
	private static class DeviceInfoRequest extends InterfaceCtrl.SimpleIRegisterIOTCListener {
		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
			// Only a successful channel 0 login triggers the requests; other channels and failure
			// codes are ignored.
			if (avChannel != 0 || resultCode != Camera.CONNECTION_STATE_CONNECTED)
				return;
			// All four requests go out on channel 0, and the time-zone request is last, so its
			// reply marks the end.
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			// Once unregistered, later channel 0 logins of this camera send no more requests;
			// other reply types are left to the activity's own listener.
			if (avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP)
				camera.TK_unregisterIOTCListener(this);
		}
	}

	/** The text of an event type of the cameras' event reports and lists. */
	public static String getEventType(Context context, int eventType, boolean isSearch) {
		// Codes 0 to 8 each have a string, and any other code, negatives included, gets the
		// unknown text; for example, 3 gives evttype_io_alarm.
		int resId;
		switch (eventType) {
		case 0:
			resId = R.string.evttype_all;
			break;
		case 1:
			resId = R.string.evttype_motion_detection;
			break;
		case 2:
			resId = R.string.evttype_video_lost;
			break;
		case 3:
			resId = R.string.evttype_io_alarm;
			break;
		case 4:
			resId = R.string.evttype_motion_pass;
			break;
		case 5:
			resId = R.string.evttype_video_resume;
			break;
		case 6:
			resId = R.string.evttype_io_alarm_pass;
			break;
		case 7:
			resId = R.string.evttype_expt_reboot;
			break;
		case 8:
			resId = R.string.evttype_sd_fault;
			break;
		default:
			resId = R.string.evttype_unknown;
			break;
		}
		return context.getString(resId);
	}

	/**
	 * Hook called at the end of initCameraList, on the thread that runs onCreate.
	 */
	protected void INIT_CAMERA_LIST_OK() {
	}

	/**
	 * The hooks below run on the UI thread from receiveIOCtrlData, and data is the raw reply
	 * payload.
	 */
	protected void IOTYPE_USER_IPCAM_DEVINFO_RESP(MyCamera camera, DeviceInfo deviceInfo, byte[] data) {
	}

	protected void IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(byte[] data) {
	}

	protected void IOTYPE_USER_IPCAM_EVENT_REPORT(DeviceInfo deviceInfo, byte[] data) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// indexOf finds the camera through equals; a camera that is not in the list, or one beyond
		// the end of DeviceList, is dropped.
		int index = CameraList.indexOf(camera);
		if (index < 0 || index >= DeviceList.size())
			return;
		// Both entries are looked up now and captured, so the lambda uses them even if the lists
		// change before it runs.
		final MyCamera myCamera = CameraList.get(index);
		final DeviceInfo deviceInfo = DeviceList.get(index);
		// The hooks run on the UI thread; message types other than these three are ignored.
		runOnUiThread(() -> {
			switch (avIOCtrlMsgType) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
				IOTYPE_USER_IPCAM_DEVINFO_RESP(myCamera, deviceInfo, data);
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP:
				IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(data);
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT:
				IOTYPE_USER_IPCAM_EVENT_REPORT(deviceInfo, data);
				break;
			}
		});
	}

	/**
	 * The remaining listener callbacks do nothing here and can be overridden by subclasses.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo,
			byte[] frameInfo, boolean isIFrame, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isListening) {
	}

	@Override
	public void debugSessionInfo(Camera camera, int result) {
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int result) {
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {
	}
}
