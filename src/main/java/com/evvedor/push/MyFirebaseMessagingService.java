/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored and sent to the push server
 * together with the camera list. A data message is unpacked into camera fields; a UID the app no
 * longer knows is unmapped and dropped, and otherwise a notification is shown when that UID's
 * "Open PushServer" switch is on. Notification payloads are only logged.
 */
package com.evvedor.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tutk.utils.LogUtils;
import com.tutk.widget.SPUtils;

import java.util.Map;

import general.DatabaseManager;
import push.TPNSManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private final String tag = MyFirebaseMessagingService.class.getSimpleName();
	private Context appContext;

	public MyFirebaseMessagingService() {
	}

	/**
	 * A UID that was never saved reads as false, so notifications stay hidden until the switch is
	 * turned on for that camera.
	 */
	private boolean isNotificationEnabled(String uid){
		SharedPreferences settings = getSharedPreferences("Open PushServer", Context.MODE_PRIVATE);
		return settings.getBoolean(uid, false);
	}

	/** A new FCM token: both holders take it, it is kept for the next start, then the push server learns it and this phone's cameras. */
	@Override
	public void onNewToken(String token) {
		// Both static holders get the same value so that register, called next, sends the new
		// token.
		GoogleFcmPush.GOOGLE_TOKEN = DatabaseManager.s_GCM_token = token;
		SPUtils.put(this, "push_token", token);
		GoogleFcmPush.register(getApplicationContext());
		GoogleFcmPush.syncMapping(getApplicationContext());
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		LogUtils.I(tag, "==onDeletedMessages==");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		LogUtils.I(tag, "==onMessageReceived==");
		appContext = this.getApplicationContext();
		// Each field keeps its default of null or 0 when the data map lacks its key.
		String dev_alert = null, dev_uid = null, dev_type = null, msg = null;
		double dev_battery = 0;
		if (remoteMessage != null) {
			if (remoteMessage.getData().size() > 0) {
				for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
					String key = entry.getKey();
					if ("uid".equals(key)) {
						dev_uid = entry.getValue();
					} else if ("alert".equals(key)) {
						dev_alert = entry.getValue();
					} else if ("event_type".equals(key)) {
						dev_type = entry.getValue();
					} else if ("MSG".equals(key)) {
						msg = entry.getValue();
					}else if ("".equals(key)) {
						dev_battery = Double.valueOf(entry.getValue());
					}
					LogUtils.I(tag, "onMessageReceived Key=" + entry.getKey() + " Value=" + entry.getValue());
				}
				LogUtils.I("push fcm", "dev_uid= " + dev_uid + " dev_type = " + dev_type + " dev_alert = "+dev_alert+" event = " +msg);
				// A message without a uid skips the existence check and goes straight to the
				// notification switch lookup.
				if (!TextUtils.isEmpty(dev_uid)) {
					boolean isExist = TPNSManager.isUIDExist(appContext, dev_uid);
					LogUtils.I(tag, "isExitsUID = " + isExist);
					// A UID the app no longer holds is unmapped on the push server and the method
					// returns without showing anything.
					if (!isExist) {
						GoogleFcmPush.unmapping(appContext,dev_uid);
						LogUtils.E(tag, "---设备不存在，GoogleFcmPush.unmapping---");
						return;
					}
				}
				boolean isNotification = isNotificationEnabled(dev_uid);

				LogUtils.I(tag, "是否显示推送通知：" + isNotification);
				// 推送通知
				if(isNotification){
					// The battery value stays 0 when the message carried no battery field.
					TPNSManager.showNotificationCam(appContext, dev_uid, dev_alert,dev_type,dev_battery);
				}
			}
		}

		// Title and body of a notification payload are only logged here; anything shown comes from
		// the data branch above.
		if (remoteMessage.getNotification() != null) {
			LogUtils.I(tag, "Message Notification getBody: " + remoteMessage.getNotification().getBody());
			LogUtils.I(tag, "Message Notification getTitle: " + remoteMessage.getNotification().getTitle());
		}
	}


}
