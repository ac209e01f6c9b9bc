/*
 * Sends requests to a push server that link this phone's FCM token and install id to camera UIDs.
 * register announces the token. mapping and unmapping add or remove one UID, with the interval
 * either read from per-UID preferences or passed in. syncMapping sends the full list of cameras
 * whose EventNotification is 3, and unmappingAll sends an empty list. Each request is a query
 * string appended to TPNSManager.URL and passed to HttpClient.getTPNS with a code per command (0
 * client, 1 mapping, 2 rm_mapping, 3 mapsync), and every callback only logs.
 */
package com.evvedor.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.utils.LogUtils;

import http.HttpClient;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.TPNSManager;

public class GoogleFcmPush {
	private static final String TAG = GoogleFcmPush.class.getSimpleName();
	public static boolean mStartGoogle = false;
	/**
	 * Written by MyFirebaseMessagingService.onNewToken and read only when register builds its
	 * query, so register sends whatever value is held at that moment.
	 */
	public static String GOOGLE_TOKEN;
	public static String GOOGLE_APPID = "YOUR_TPNS_APP_ID";//推送服务的应用ID
    public static final String IS_REGISTER_FLAG_GOOGLE = "push_register_google";
    public static final String IS_SYNCMAPS_FLAG_GOOGLE = "push_syncmaps_google";
    /*
    【推送间隔】
    不限制
    1分钟
    3分钟
    5分钟
    10分钟
    30分钟
     */
    public static final int INTERVAL_NO_LIMIT = 0;
    /**
     * These are the codes stored per UID in the "Interval" preferences, not minutes; getInterval
     * turns them into seconds for the server.
     */
    public static final int INTERVAL_1_MIN = 1;
    public static final int INTERVAL_3_MIN = 2;
    public static final int INTERVAL_5_MIN = 3;
    public static final int INTERVAL_10_MIN = 4;
    public static final int INTERVAL_30_MIN = 5;
    public static final int INTERVAL_OFF = 6;//关闭推送

    /**
     * Reads the code stored under the UID, defaulting to 0, and maps it to seconds; a stored 3
     * (INTERVAL_5_MIN) gives 5 * 60 = 300. Any code without a case below, including 0, 6 and
     * unknown values, falls through and returns 0.
     */
    public static int getInterval(Context context, String uid){
		SharedPreferences setting = context.getSharedPreferences("Interval", Context.MODE_PRIVATE);
		int switchValue = setting.getInt(uid, 0);
		int interval = 0;//默认不限制
		switch (switchValue){
			case INTERVAL_1_MIN:
				interval = 1 * 60;
				break;
			case INTERVAL_3_MIN:
				interval = 3 * 60;
				break;
			case INTERVAL_5_MIN:
				interval = 5 * 60;
				break;
			case INTERVAL_10_MIN:
				interval = 10 * 60;
				break;
			case INTERVAL_30_MIN:
				interval = 30 * 60;
				break;
		}
		return interval;
	}

    public static void mapping(final Context context, final String uid) {
        int interval = getInterval(context, uid);
        // The interval sent is in seconds, so a camera stored with code 2 ends the query with
        // &uid=<uid>&interval=180.
        String cmd = TPNSManager.URL + "cmd=mapping&os=android&appid=" + GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&uid=" + uid + "&interval=" + interval;
        HttpClient.getInstance(context).getTPNS(cmd, 1, new HttpClient.MyCallback() {
            @Override
            public void success(Response response) {
                LogUtils.I(TAG, "mapping  success = " + response.toString());
            }

            @Override
            public void failed(IOException e) {
                LogUtils.E(TAG, "mapping  failed = " + e.toString());
            }
        });
    }

	/**
	 * 注册
	 */
	public static void register(final Context context) {

		// Carries the install id from TPNSManager.getUDID, the current language and the token held
		// in GOOGLE_TOKEN, with dev fixed at 0.
		String cmd = TPNSManager.URL + "cmd=client&os=android&appid=" + GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&lang=" + TPNSManager.getLanguage() + "&token=" + GOOGLE_TOKEN + "&dev=0";
		HttpClient.getInstance(context).getTPNS(cmd, 0, new HttpClient.MyCallback() {
			@Override
			public void success(Response response) {
				LogUtils.I(TAG, "register success = " + response.toString());
			}

			@Override
			public void failed(IOException e) {
				LogUtils.E(TAG, "register failed = " + e.toString());
			}
		});
	}

	/**写入设备列表接口
	 * @param context
	 */
	public static void syncMapping(final Context context) {
        try {
            JSONArray uids = new JSONArray();
            // Walks the shared static device list as it stands at call time.
            for (DeviceInfo d : InitCamActivity.DeviceList) {
                // Only cameras whose EventNotification is exactly 3 are listed; with none, the map
                // is an empty array.
                if (d.EventNotification == 3) {
					JSONObject data = new JSONObject();
					data.put("uid", d.UID);
					uids.put(data);
                }
            }
            // The JSON array, e.g. [{"uid":"A"},{"uid":"B"}], is Base64-encoded with NO_WRAP so no
            // line breaks enter the query; getBytes uses the platform charset, which on Android is
            // UTF-8.
            String map = Base64.encodeToString(uids.toString().getBytes(), Base64.NO_WRAP);
            String cmd = TPNSManager.URL + "cmd=mapsync&os=android&appid=" + GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&map=" + map;
            HttpClient.getInstance(context).getTPNS(cmd, 3, new HttpClient.MyCallback() {
                @Override
                public void success(Response response) {
                    LogUtils.I(TAG, "syncMapping success = " + response.toString());
                }

                @Override
                public void failed(IOException e) {
                    LogUtils.E(TAG, "syncMapping failed = " + e.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void unmapping(final Context context, final String uid) {
        // The interval is computed the same way as in mapping and sent with the removal request.
        int interval = getInterval(context, uid);
        String cmd = TPNSManager.URL + "cmd=rm_mapping&os=android&appid=" + GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&uid=" + uid + "&interval=" + interval;
        HttpClient.getInstance(context).getTPNS(cmd, 2, new HttpClient.MyCallback() {
            @Override
            public void success(Response response) {
                LogUtils.I(TAG, "unmapping success = " + response.toString());
            }

            @Override
            public void failed(IOException e) {
                LogUtils.E(TAG, "unmapping failed = " + e.toString());
            }
        });
    }

    /**
     * 注销所有
     *
     * @param context
     */
    public static void unmappingAll(final Context context) {
        // Sends the same mapsync command as syncMapping, but with an empty array and interval=0,
        // so the server receives an empty camera list for this install id.
        JSONArray uids = new JSONArray();
        String map = Base64.encodeToString(uids.toString().getBytes(), Base64.NO_WRAP);
        String cmd = TPNSManager.URL + "cmd=mapsync&os=android&appid=" + GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&map=" + map + "&interval=0";
        HttpClient.getInstance(context).getTPNS(cmd, 3, new HttpClient.MyCallback() {
            @Override
            public void success(Response response) {
                LogUtils.I(TAG, "unmappingAll success = " + response.toString());
            }

            @Override
            public void failed(IOException e) {
                LogUtils.E(TAG, "unmappingAll failed = " + e.toString());
            }
        });
    }

    /**
     * Unlike mapping(context, uid), sends the given number unchanged; getInterval yields seconds,
     * so the values match only when the caller also passes seconds.
     */
    public static void mapping(final Context context, final String uid,int interval) {
        String cmd = TPNSManager.URL + "cmd=mapping&os=android&appid=" + GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&uid=" + uid + "&interval=" + interval;
        HttpClient.getInstance(context).getTPNS(cmd, 1, new HttpClient.MyCallback() {
            @Override
            public void success(Response response) {
                LogUtils.I(TAG, "mapping  success = " + response.toString());
            }

            @Override
            public void failed(IOException e) {
                LogUtils.E(TAG, "mapping  failed = " + e.toString());
            }
        });
    }

    /**
     * Sends the given interval unchanged, unlike unmapping(context, uid), which looks it up
     * through getInterval.
     */
    public static void unmapping(final Context context, final String uid,int interval) {
        String cmd = TPNSManager.URL + "cmd=rm_mapping&os=android&appid=" + GOOGLE_APPID + "&udid=" + TPNSManager.getUDID(context) + "&uid=" + uid + "&interval=" + interval;
        HttpClient.getInstance(context).getTPNS(cmd, 2, new HttpClient.MyCallback() {
            @Override
            public void success(Response response) {
                LogUtils.I(TAG, "unmapping success = " + response.toString());
            }

            @Override
            public void failed(IOException e) {
                LogUtils.E(TAG, "unmapping failed = " + e.toString());
            }
        });
    }

}
