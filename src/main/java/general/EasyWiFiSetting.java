/*
 * Runs a camera's Wi-Fi setup as a state machine on a main-thread Handler. startSetWiFi joins the
 * camera's hotspot and arms a two-minute timeout. A poll once a second then waits for the wanted
 * network, after which a fresh MyCamera is connected and its listener callbacks are posted as
 * messages. On the hotspot, a connected channel sends SETWIFI; the response moves the phone to the
 * home network and restarts the poll, and a connected channel there means success. Every outcome
 * goes through report, which moves to STATE_DONE, empties the queue and shows the dialog once.
 */
package general;

import addition.TUTK.AddDeviceActivity;
import addition.TUTK.WifiAdminUtil;
import addition.TUTK.WifiConnect;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

/**
 * Easy Wi-Fi setup of one camera: the phone joins the camera's own hotspot, connects to the camera,
 * sends it the home network (SETWIFI), goes back to the home network and connects to the camera
 * again there. The outcome is shown in a Custom_Ok_Dialog: button 0 after the camera is reached on
 * the home network, 1 on a failure. The camera is AddDeviceActivity's shared mCamera.
 */
public class EasyWiFiSetting extends InterfaceCtrl.SimpleIRegisterIOTCListener {
	/**
	 * States advance in this order, but a failure report jumps to STATE_DONE from any of them; the
	 * poll waits for the hotspot in STATE_JOIN_AP and for the home network in any other state.
	 */
	private static final int STATE_JOIN_AP = 0, STATE_CONNECT = 1, STATE_SET_WIFI = 2, STATE_JOIN_HOME = 3, STATE_RECONNECT = 4, STATE_DONE = 5;
	private static final int MSG_CHECK_WIFI = 1, MSG_SESSION = 2, MSG_CHANNEL = 3, MSG_SET_WIFI_RESP = 4, MSG_TIMEOUT = 5;
	/**
	 * 120000 ms is two minutes for the whole setup, from startSetWiFi to the final report, not for
	 * each step.
	 */
	private static final int TIMEOUT_MS = 120000;

	private final Context context;
	private final Custom_Ok_Dialog.DialogListener listener;
	private final String devName, uid, devPwd, apSsid, apPwd, wifiSsid, wifiPwd;
	private final WifiAdminUtil wifiAdmin;
	/**
	 * Replaced by every connectCamera; callbacks from an earlier instance no longer match it and
	 * are dropped.
	 */
	private MyCamera camera;
	/**
	 * Only the handler and startSetWiFi touch it; the IOTC callbacks only post messages.
	 */
	private int state = STATE_JOIN_AP;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CHECK_WIFI:
					if (!isOn(state == STATE_JOIN_AP ? apSsid : wifiSsid)) {
						// Retried every 1000 ms until the SSID matches or a report empties the
						// queue.
						sendEmptyMessageDelayed(MSG_CHECK_WIFI, 1000);
					} else {
						// Reaching the hotspot starts the first connection and reaching home the
						// second; each uses a new camera.
						state = state == STATE_JOIN_AP ? STATE_CONNECT : STATE_RECONNECT;
						connectCamera();
					}
					break;
				case MSG_CHANNEL:
					// A connected channel counts only in the two connecting states, so a late
					// report after SETWIFI was sent does not send it twice.
					if (msg.arg1 == Camera.CONNECTION_STATE_CONNECTED && state == STATE_CONNECT) {
						state = STATE_SET_WIFI;
						// Sends the home SSID and password as default-charset bytes, mode byte 0,
						// and encOf of the scanned cipher, e.g. 3 for a WPA2 network and 0 for one
						// missing from the scan.
						camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(
								wifiSsid.getBytes(), wifiPwd.getBytes(), (byte) 0, (byte) encOf(cipherOf(wifiSsid))));
					} else if (msg.arg1 == Camera.CONNECTION_STATE_CONNECTED && state == STATE_RECONNECT) {
						report(0, R.string.tips_add_camera_ok);
					} else if (msg.arg1 == Camera.CONNECTION_STATE_UNKNOWN_DEVICE || msg.arg1 == Camera.CONNECTION_STATE_WRONG_PASSWORD) {
						report(1, msg.arg1 == Camera.CONNECTION_STATE_WRONG_PASSWORD ? R.string.connstus_wrong_password : R.string.connstus_unknown_device);
					}
					break;
				case MSG_SESSION:
					// A timeout or failed connection fails the setup only while a connection is
					// being made; in other states it is ignored.
					if (state == STATE_CONNECT || state == STATE_RECONNECT)
						report(1, R.string.connection_timeout);
					break;
				case MSG_SET_WIFI_RESP:
					// A duplicate or late response is dropped once the flow has moved on.
					if (state != STATE_SET_WIFI)
						break;
					// The camera leaves its hotspot for the home network; the phone follows.
					state = STATE_JOIN_HOME;
					// The hotspot session is dropped; the reconnect at home builds a new MyCamera.
					camera.disconnect();
					if (!isOn(wifiSsid))
						wifiAdmin.connect(wifiSsid, wifiPwd, cipherOf(wifiSsid));
					sendEmptyMessage(MSG_CHECK_WIFI);
					break;
				case MSG_TIMEOUT:
					// Reached only if nothing reported within TIMEOUT_MS, because report removes
					// this message.
					report(1, R.string.tips_please_check_dev);
					break;
			}
		}
	};

	public EasyWiFiSetting(Context context, Custom_Ok_Dialog.DialogListener listener, String devName, String uid, String devPwd,
						   String apSsid, String apPwd, String wifiSsid, String wifiPwd) {
		this.context = context;
		this.listener = listener;
		this.devName = devName;
		this.uid = uid;
		this.devPwd = devPwd;
		this.apSsid = apSsid;
		// Null passwords become empty, so an open hotspot is joined with NOPASS and SETWIFI sends
		// zero password bytes.
		this.apPwd = apPwd == null ? "" : apPwd;
		this.wifiSsid = wifiSsid;
		this.wifiPwd = wifiPwd == null ? "" : wifiPwd;
		wifiAdmin = new WifiAdminUtil(context);
	}

	public void startSetWiFi() {
		LogUtils.I("EasyWiFiSetting", "start " + uid + " on " + apSsid + " -> " + wifiSsid);
		state = STATE_JOIN_AP;
		if (!isOn(apSsid))
			wifiAdmin.connect(apSsid, apPwd, apPwd.length() == 0 ? WifiConnect.WifiCipherType.WIFICIPHER_NOPASS : WifiConnect.WifiCipherType.WIFICIPHER_WPA);
		handler.sendEmptyMessage(MSG_CHECK_WIFI);
		handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
	}

	/**
	 * Detaches only this listener; the camera is not disconnected.
	 */
	public void unregisterIOTCListener() {
		if (camera != null)
			camera.TK_unregisterIOTCListener(this);
	}

	public void stopHandler() {
		// Drops the poll, the timeout and any queued camera messages; state is left as it is.
		handler.removeCallbacksAndMessages(null);
	}

	private boolean isOn(String ssid) {
		// Quotes are stripped from the current SSID before an exact, case-sensitive compare; a
		// null ssid is never on.
		return ssid != null && wifiAdmin.getSSID().replace("\"", "").equals(ssid);
	}

	private WifiConnect.WifiCipherType cipherOf(String ssid) {
		// The first scan result with that exact SSID decides: WPA (which also matches WPA2) wins
		// over WEP, and anything else is open; the result is null when the SSID is not in the scan
		// list.
		for (ScanResult result : wifiAdmin.getWifiList()) {
			if (!result.SSID.equals(ssid))
				continue;
			String caps = result.capabilities.toUpperCase();
			return caps.contains("WPA") ? WifiConnect.WifiCipherType.WIFICIPHER_WPA
					: caps.contains("WEP") ? WifiConnect.WifiCipherType.WIFICIPHER_WEP : WifiConnect.WifiCipherType.WIFICIPHER_NOPASS;
		}
		return null;
	}

	/** The camera's code of a cipher: NOPASS 1, WEP 2, WPA 3, unknown 0 (as AddDeviceActivity sends it). */
	private static int encOf(WifiConnect.WifiCipherType type) {
		return type == WifiConnect.WifiCipherType.WIFICIPHER_NOPASS ? 1 : type == WifiConnect.WifiCipherType.WIFICIPHER_WEP ? 2
				: type == WifiConnect.WifiCipherType.WIFICIPHER_WPA ? 3 : 0;
	}

	private void connectCamera() {
		// Unregistering first means only the new instance reports here, and the new one is also
		// published as AddDeviceActivity.mCamera.
		unregisterIOTCListener();
		camera = new MyCamera(devName, uid, "admin", devPwd);
		AddDeviceActivity.mCamera = camera;
		camera.TK_registerIOTCListener(this);
		camera.connect(uid);
		camera.start(0, "admin", devPwd);
	}

	private void report(int which, int msgId) {
		// Only the first report shows a dialog, so a timeout racing a success cannot show a second
		// one.
		if (state == STATE_DONE)
			return;
		state = STATE_DONE;
		handler.removeCallbacksAndMessages(null);
		// The listener is registered before the dialog is built; which is 0 on success and 1 on
		// failure.
		Custom_Ok_Dialog.registDialogListener(listener);
		AlertDialog dialog = new Custom_Ok_Dialog(context, context.getText(msgId).toString(), context.getText(R.string.ok).toString(), which);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Only timeouts and failed connections of the current camera are posted, with the result
		// code in arg1.
		if (camera == this.camera && (resultCode == Camera.CONNECTION_STATE_TIMEOUT || resultCode == Camera.CONNECTION_STATE_CONNECT_FAILED))
			handler.obtainMessage(MSG_SESSION, resultCode, 0).sendToTarget();
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (camera == this.camera)
			handler.obtainMessage(MSG_CHANNEL, resultCode, 0).sendToTarget();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (camera == this.camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP)
			handler.sendEmptyMessage(MSG_SET_WIFI_RESP);
	}
}
