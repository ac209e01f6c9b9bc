/*
 * Pairs a camera over NFC and returns its details to the caller. onCreate starts the animation and
 * arms a 7-second timer that offers a retry dialog. While the screen is resumed, foreground
 * dispatch sends text/plain NDEF tags to onNewIntent. TagReadTask reads the tag off the UI thread,
 * stores three payloads and the uid, and starts a MyCamera connection unless the uid is already
 * listed. receiveSessionInfo handles the session result: the first unknown-device result writes a
 * four-record message with Wi-Fi credentials back to the same tag and reconnects later; other
 * settled results save the device and finish.
 */
package com.tutk.Kalay.NFC;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Logger.Glog;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.MyCamera;
import com.upCam.Connect.R;

import general.DatabaseManager;
import general.ThreadTPNS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields are shared by the UI thread, TagReadTask's background thread, the camera's worker
 * threads and the timer thread; dialog button presses come back through click.
 */
public class NFCConnectActivity extends Activity implements IRegisterIOTCListener, Custom_Ok_Dialog.DialogListener{
	public static final String MIME_TEXT_PLAIN = "text/plain";
	private NfcAdapter nfcAdapter;
	private String ssid;
	private String wifiPassword;
	/**
	 * TagReadTask fills these from the scanned tag, and buildNdefMessage writes them back
	 * unchanged. While one is null, createRecord builds a placeholder payload for that slot
	 * instead.
	 */
	private byte[] deviceInfoBytes;
	private byte[] uidBytes;
	private byte[] wifiStatusBytes;
	/**
	 * Type bytes sit after the header in every record payload; TagReadTask also uses them to route
	 * record slots 0, 1 and 3.
	 */
	public static final byte NFC_GET_DEVICE_INFO = 0x01;
	public static final byte NFC_GET_UID = 0x02;
	public static final byte NFC_SET_WIFI = 0x3;
	public static final byte NFC_GET_WIFI_STATUS = 0x04;
	/**
	 * Stays null until a tag with a text record in slot 1 is read, and onPostExecute does nothing
	 * while it is null.
	 */
	private String uid;
	private MyCamera camera = null;
	private ImageView image;
	private RelativeLayout maskLayout;
	private String nickname;
	private String devicePassword;
	private AudioManager audioManager;
	private int ringerMode;
	/**
	 * The last scanned tag, kept so writeTag can write to it later, after a session result has
	 * arrived.
	 */
	private Tag tag = null;
	private AnimationDrawable animation;
	private Handler handler = new Handler();
	private Timer timer = new Timer();
	/**
	 * Passed unchanged as "wifi_enc" in the result bundle; nothing shown here changes it.
	 */
	private int wifiEncryption = 4;
	/**
	 * Limits the write-back to one try; it flips to false once the write is scheduled.
	 */
	private boolean firstAttempt = true;
	/**
	 * Replaced by click and cancelled when a tag arrives or the screen pauses.
	 */
	private TimerTask timeoutTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_connecting);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.bar_text)).setText(getText(R.string.txt_NFC));

		image = (ImageView)findViewById(R.id.img);
		// The layout's image background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		animation = (AnimationDrawable)image.getBackground();
		animation.start();

		maskLayout = (RelativeLayout)findViewById(R.id.layoutMask);

		// createWiFiRecord calls length() and getBytes() on ssid and wifiPassword, so both extras
		// must be present before a write-back.
		devicePassword = getIntent().getStringExtra("dev_pwd");
		nickname = getIntent().getStringExtra("name");
		ssid = getIntent().getStringExtra("ssid");
		wifiPassword = getIntent().getStringExtra("wifi_pwd");

		// get Nfc adapter
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
		// The mode read here is the one that onPause and the delayed runnable in onNewIntent
		// restore.
		ringerMode = audioManager.getRingerMode();
		if(audioManager != null){
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			audioManager.setRingerMode(ringerMode);
		}

		// If no tag arrives within 7000 ms, this shows the retry dialog on the UI thread; the
		// user's choice is reported to click.
		timeoutTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(NFCConnectActivity.this, getText(R.string.tips_please_retry).toString(),
								getText(R.string.ctxReconnect).toString(), 0);
						dialog.setCanceledOnTouchOutside(true);
						dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						dialog.show();
					}
				});
			}
		};
		// A TimerTask can be scheduled only once, so click builds a new task rather than
		// scheduling this one again.
		timer.schedule(timeoutTask, 7000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Called when phone scans tag
		if(audioManager != null){
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		// The ringer stays silent for 800 ms around the scan, then goes back to the mode captured
		// in onCreate.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(audioManager != null){
					audioManager.setRingerMode(ringerMode);
				}
			}
		}, 800);
		handleIntent(intent);

	}

	@Override
	protected void onPause() {
		// Stop foreground dispatch when the app is paused
		stopForegroundDispatch(this, nfcAdapter);
		if(audioManager != null){
			audioManager.setRingerMode(ringerMode);
		}
		super.onPause();
		if (camera != null) {
			camera.unregisterIOTCListener(this);
			camera.disconnect();
		}
		if(timeoutTask != null){
			timeoutTask.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer's thread ends with the screen.
		timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// enableForegroundDispatch may only be called while the activity is resumed, so this pairs
		// with the disable call in onPause.
		setupForegroundDispatch(this, nfcAdapter);
		Custom_Ok_Dialog.registDialogListener(this);
	}

	/**
	 * The single-top pending intent targets this activity, so a tag seen while it is in front
	 * arrives via onNewIntent instead of starting a new instance. The only filter is
	 * NDEF_DISCOVERED with text/plain. Expects a non-null adapter; getDefaultAdapter returns null
	 * on devices without NFC.
	 */
	public void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		final Intent intent = new Intent(activity, activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
			intent, 0);

		final IntentFilter[] filters = new IntentFilter[1];
		final String[][] techList = new String[][] {};

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filters[0].addDataType(MIME_TEXT_PLAIN);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			Glog.I("NFCConnectActivity", "setUpForegroundDispatch error Check your mime type.");
			throw new RuntimeException("Check your mime type.");
		}

		adapter.enableForegroundDispatch(this, pendingIntent, filters, techList);
	}

	public void stopForegroundDispatch(final Activity activity, NfcAdapter adapter)
	{
		adapter.disableForegroundDispatch(activity);
	}

	/**
	 * Starts a read for a matching tag and cancels the timeout as soon as the read starts,
	 * whatever the read later finds.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			String type = intent.getType();
			// The tag is stored before the type check, so a tag with another MIME type still
			// becomes the write target, while its read is skipped and the timeout keeps running.
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (MIME_TEXT_PLAIN.equals(type)) {
				new TagReadTask().execute(tag);
				if (timeoutTask != null) {
					timeoutTask.cancel();
				}
			} else {
				Glog.I("NFCConnectActivity", "Wrong mime type: " + type);
			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			// Reads only when the tag lists Ndef among its technologies. This local variable
			// shadows the field, which is set separately after the task starts.
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String[] techList = tag.getTechList();
			String searchedTech = Ndef.class.getName();
			for (String tech : techList) {
				if (searchedTech.equals(tech)) {
					new TagReadTask().execute(tag);
					this.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					if(timeoutTask != null){
						timeoutTask.cancel();
					}
					break;
				}
			}
		} else {
			Glog.I("NFCConnectActivity", "With action unKnow");
		}

	}

	/**
	 * Returns true only after a completed write or format. An Ndef tag is first checked for
	 * writability and capacity; for example, a 144-byte tag and a 150-byte message return false
	 * before anything is written. A formatable tag is formatted with the message itself. Any
	 * exception is logged and turned into false.
	 */
	private boolean writeTag(NdefMessage message, Tag tag) {
		int size = message.toByteArray().length;
		try {
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();
				if (!ndef.isWritable()) {
					Glog.I("NFCConnectActivity", "Tag is read-only.");
					return false;
				}
				if (ndef.getMaxSize() < size) {
					Glog.I("NFCConnectActivity", "Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size
							+ " bytes.");
					return false;
				}
				ndef.writeNdefMessage(message);
				Glog.I("NFCConnectActivity", "Wrote message to pre-formatted tag.");
				return true;
			} else {
				Glog.I("NFCConnectActivity", "ndef is null");
				NdefFormatable format = NdefFormatable.get(tag);
				if (format != null) {
					try {
						format.connect();
						format.format(message);
						return true;
					} catch (IOException e) {
						Glog.I("NFCConnectActivity", "Failed to format tag.");
						return false;
					}
				} else {
					Glog.I("NFCConnectActivity", "Tag doesn't support NDEF.");
					return false;
				}
			}
		} catch (Exception e) {
			Glog.I("NFCConnectActivity", "Failed to write tag except:" + e.toString());
		}
		return false;
	}

	@Override
	public void receiveSessionInfo(Camera camera, final int resultCode) {
		// Drops callbacks from any camera except the one this screen created; the body then runs
		// on the UI thread.
		if(this.camera == camera){
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// An unknown-device result gets one write-back attempt: wait 10000 ms, then
					// write the credentials to the stored tag. A second unknown-device result
					// shows the check-device dialog.
					if(resultCode == Camera.CONNECTION_STATE_UNKNOWN_DEVICE){
						if(NFCConnectActivity.this.camera != null){
							NFCConnectActivity.this.camera.disconnect();
						}
						if(firstAttempt){
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Sends back the three payloads read from the tag, plus a
									// freshly built Wi-Fi record.
									if (writeTag(buildNdefMessage(), tag)) {
										if(animation != null && maskLayout != null){
											animation.stop();
											maskLayout.setVisibility(View.VISIBLE);
										}
										vibrate();
										// A new MyCamera replaces the one disconnected above. Its
										// connection thread starts 30000 ms after a successful
										// write.
										NFCConnectActivity.this.camera = new MyCamera(nickname, uid, "admin", devicePassword);
										final Thread thread = new Thread(new Runnable() {
											@Override
											public void run() {
												NFCConnectActivity.this.camera.registerIOTCListener(NFCConnectActivity.this);
												NFCConnectActivity.this.camera.connect(uid);
												NFCConnectActivity.this.camera.start(0, "admin", devicePassword);
											}
										});
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												thread.start();
											}
										}, 30000);
									} else {
										Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(NFCConnectActivity.this, getText(R.string.tips_please_check_dev).toString(),
												getText(R.string.ok).toString());
										dialog.setCanceledOnTouchOutside(true);
										dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
										dialog.show();
									}
								}
							}, 10000);
							// This flips before the delayed write runs, so another unknown-device
							// result arriving in the meantime goes to the dialog branch.
							firstAttempt = false;
						} else {
							Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(NFCConnectActivity.this, getText(R.string.tips_please_check_dev).toString(),
									getText(R.string.ok).toString());
							dialog.setCanceledOnTouchOutside(true);
							dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							dialog.show();
						}

					} else if (resultCode != Camera.CONNECTION_STATE_CONNECTING) {
						if(firstAttempt){
							vibrate();
						}
						if (NFCConnectActivity.this.camera != null) {
							NFCConnectActivity.this.camera.disconnect();
						}

						addCameraAndFinish();
					}
				}
			});			
		}		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isListening) {
		
	}

	@Override
	public void receiveJsonIOCtrlData(Camera camera, int avChannel, String request, String[] response, int timeoutSec, int result) {
		
	}

	/**
	 * Non-null data, a payload read from the tag, is wrapped unchanged. For null data with
	 * language "en", the placeholder is 13 bytes: [0]=2, [1..2]="en", [3..6] header, [7]=0x01,
	 * [8]=type, [9..12]=0. Bit layout follows the RTD text status byte, whose low six bits are the
	 * language length that getRecordText masks with 0x3F.
	 */
	public NdefRecord createRecord(byte[] data, byte type) {
		byte[] langBytes = null;
		byte[] textBytes = null;
		char statusByte = 0;
		NdefRecord record = null;

		if (data == null) {
			// payload = language code length (1 byte) + language code + header (4 bytes) + 0x01
			// + type (1 byte) + data length (4 bytes)

			langBytes = Locale.getDefault().getLanguage().getBytes(StandardCharsets.US_ASCII);
			statusByte = (char)(langBytes.length);
			// This little-endian header, the 0x01, the type byte and the 4-byte length make the 10
			// bytes that getRecordText skips after the language code.
			byte[] headerBytes = Packet.intToByteArray_Little(-2109402494);
			byte[] lengthBytes = Packet.intToByteArray_Little(0);
			textBytes = new byte[1 + langBytes.length + headerBytes.length + 6];
			textBytes[0] = (byte) statusByte;
			System.arraycopy(langBytes, 0, textBytes, 1, langBytes.length);
			System.arraycopy(headerBytes, 0, textBytes, 1 + langBytes.length, headerBytes.length);
			textBytes[headerBytes.length + 1 + langBytes.length] = (byte) 0x01;
			textBytes[headerBytes.length + 1 + langBytes.length + 1] = type;
			System.arraycopy(lengthBytes, 0, textBytes, headerBytes.length + 1 + langBytes.length + 2, 4);

			data = textBytes;
		}

		record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);

		return record;
	}

	/**
	 * The credential block is a fixed 98 bytes: the SSID zero-padded into 32, the password into
	 * 64, then a count of 1 and the authentication byte (0x04, or 0x01 for an empty password).
	 * Both strings use the platform default charset. An SSID over 32 bytes or a password over 64
	 * makes arraycopy throw IndexOutOfBoundsException.
	 */
	public NdefRecord createWiFiRecord() {
		byte[] payload = null;
		byte[] langBytes = null;
		char statusByte = 0;
		byte[] additional = new byte[98];// ssid (32) + password (64) + encrypt type count + authentication type
		byte[] ssidbuf = new byte[32];
		byte[] pwdbuf = new byte[64];
		byte authenticationType = 0x04;
        if(wifiPassword.length()==0){//wifi is no password
			authenticationType = 0x01;
		}
		System.arraycopy(ssid.getBytes(), 0, ssidbuf, 0, ssid.getBytes().length);
		System.arraycopy(wifiPassword.getBytes(), 0, pwdbuf, 0, wifiPassword.getBytes().length);
		System.arraycopy(ssidbuf, 0, additional, 0, 32);
		System.arraycopy(pwdbuf, 0, additional, 32, 64);
		additional[96] = 0x01;// Counts of Encrypt Type
		additional[97] = authenticationType;

		// payload = language code length (1 byte) + language code + header (4 bytes) + 0x01 + type (1 byte)
		// + data length (4 bytes) + wifi credential (98 bytes)
		payload = new byte[1 + Locale.getDefault().getLanguage().getBytes(StandardCharsets.US_ASCII).length + 10 + 98];
		// For language "en" the payload is 1 + 2 + 10 + 98 = 111 bytes.
		byte[] headerBytes = Packet.intToByteArray_Little(-2109402494);
		byte[] lengthBytes = Packet.intToByteArray_Little(98);
		langBytes = Locale.getDefault().getLanguage().getBytes(StandardCharsets.US_ASCII);
		statusByte = (char)(langBytes.length);
		payload[0] = (byte) statusByte;
		System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
		System.arraycopy(headerBytes, 0, payload, 1 + langBytes.length, headerBytes.length);
		payload[headerBytes.length + 1 + langBytes.length] = (byte) 0x01;
		// The length field that follows is 98, the size of the credential block.
		payload[headerBytes.length + 1 + langBytes.length + 1] = NFC_SET_WIFI;
		System.arraycopy(lengthBytes, 0, payload, headerBytes.length + 1 + langBytes.length + 2, 4);
		System.arraycopy(additional, 0, payload, headerBytes.length + 1 + langBytes.length + 2 + 4, additional.length);

		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
	}

	/**
	 * Record order must match TagReadTask, which reads slots 0, 1 and 3 by position; slot 2
	 * carries the Wi-Fi credentials.
	 */
	private NdefMessage buildNdefMessage() {
		NdefRecord[] records = new NdefRecord[4];
		records[0] = createRecord(deviceInfoBytes, NFC_GET_DEVICE_INFO);
		records[1] = createRecord(uidBytes, NFC_GET_UID);
		records[2] = createWiFiRecord();
		records[3] = createRecord(wifiStatusBytes, NFC_GET_WIFI_STATUS);

		return new NdefMessage(records);
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

	/**
	 * Saves the device, toasts, and returns RESULT_OK with its details. The id returned by
	 * addDevice goes into "db_id". The device password is returned as "view_pwd", while "dev_pwd"
	 * is empty.
	 */
	private void addCameraAndFinish() {
		new ThreadTPNS(this, uid, 2).start();
		DatabaseManager dbManager = new DatabaseManager(this);
		long db_id = dbManager.addDevice(nickname, uid, "", "", "admin", devicePassword, 3, 0);
		Toast.makeText(NFCConnectActivity.this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();

		Bundle bData = new Bundle();
		bData.putLong("db_id", db_id);
		bData.putString("dev_nickname", nickname);
		bData.putString("dev_uid", uid);
		bData.putString("dev_name", "");
		bData.putString("dev_pwd", "");
		bData.putString("wifi_ssid", "");
		bData.putString("wifi_password", "");
		bData.putInt("wifi_enc", wifiEncryption);
		bData.putString("view_acc", "admin");
		bData.putString("view_pwd", devicePassword);
		bData.putInt("video_quality", 0);
		bData.putInt("camera_channel", 0);

		Intent intent = new Intent();
		intent.putExtras(bData);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void debugSessionInfo(Camera camera, int result) {

	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int type, int result, byte[] data) {

	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int result) {

	}

	/**
	 * Uses the NDEF message cached when the tag was discovered, so no further tag I/O happens
	 * here. Records are assigned by position; slot 2 and non-text records are skipped. Fields
	 * written here are read by onPostExecute on the UI thread.
	 */
	private class TagReadTask extends AsyncTask<Tag, Void, String> {
		@Override
		protected String doInBackground(Tag... params) {
			Ndef ndef = Ndef.get(params[0]);
			if (ndef == null) {
				Glog.I("NFCConnectActivity", "NdefReaderTask error, ndef is null");
				return null;
			} else {
				Glog.I("NFCConnectActivity", "NdefReaderTask get ndef!");
			}

			NdefMessage message = ndef.getCachedNdefMessage();
			if (message == null) {
				return "Message is empty";
			}

			NdefRecord[] records = message.getRecords();
			String result = null;
			if (records.length > 0) {
				for (int i = 0; i < records.length; i++) {
					NdefRecord record = records[i];
					if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
							&& Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
						if (i == 0) {
							handleRecord(record, NFC_GET_DEVICE_INFO);
						} else if (i == 1) {
							handleRecord(record, NFC_GET_UID);
						} else if(i == 3) {
							handleRecord(record, NFC_GET_WIFI_STATUS);
						}
						// "Done" means at least one well-known text record was seen, even if none
						// was in slot 1.
						result = "Done";
					}
				}
			} else {
				result = "No record in the tag.";
			}
			return result;
		}

		private void handleRecord(NdefRecord record, byte type) {
			byte[] bytes = record.getPayload();
			Glog.I("NFCConnectActivity", "record size = " + bytes.length);
			switch (type) {
			case NFC_GET_DEVICE_INFO:
				deviceInfoBytes = bytes;
				break;
			case NFC_GET_UID:
				uidBytes = bytes;
				String str = getRecordText(record);
				uid = str;
				break;
			case NFC_GET_WIFI_STATUS:
				wifiStatusBytes = bytes;
				break;
			default:
				break;
			}

		}

		private String getRecordText(NdefRecord record) {
			byte[] data = record.getPayload();
			// For example, with a 2-byte language code the text starts at offset 13, so a 33-byte
			// payload yields a 20-character uid. The payload must be longer than that offset.
			int status = data[0];

			int languageCodeLength = status & 0x3F;
			return new String(data, languageCodeLength + 1 + 10, data.length - languageCodeLength - 1 - 10);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result only comes from a tag without NDEF support; a tag without a UID record
			// (an empty message, or no text in slot 1) leaves uid null. Either way the screen waits
			// for the next tag. Every other result goes on to the duplicate check and the connection
			// attempt.
			if (result == null || uid == null) {
				return;
			}

			boolean isExist = false;
			// Compares against the static camera list, ignoring case.
			for (MyCamera camera : InitCamActivity.CameraList) {
				if (uid.equalsIgnoreCase(camera.getUID())) {
					isExist = true;
					break;
				}
			}

			if(isExist){
				Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(NFCConnectActivity.this, getText(R.string.tips_add_camera_duplicated).toString(),
						getText(R.string.ok).toString());
				dialog.setCanceledOnTouchOutside(true);
				dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
				dialog.show();
			} else {
				// camera is assigned on the UI thread before the worker starts. The listener is
				// registered before connect, so session results reach receiveSessionInfo.
				camera = new MyCamera(nickname, uid, "admin", devicePassword);

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						camera.registerIOTCListener(NFCConnectActivity.this);
						camera.connect(uid);
						camera.start(0, "admin", devicePassword);
					}
				});
				thread.start();
			}

		}
	}

	/**
	 * Registered through registDialogListener, so dialog choices land here while the screen is
	 * resumed. Index 0 arms a fresh 7000 ms timeout; any other index cancels the screen with
	 * RESULT_CANCELED.
	 */
	@Override
	public void click(int index) {
		if (index == 0) {
			// reconnect: restart the timeout
			timeoutTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(NFCConnectActivity.this, getText(R.string.tips_please_retry).toString(),
									getText(R.string.ctxReconnect).toString(), 0);
							dialog.setCanceledOnTouchOutside(true);
							dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							dialog.show();
						}
					});
				}
			};
			timer.schedule(timeoutTask, 7000);

		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
