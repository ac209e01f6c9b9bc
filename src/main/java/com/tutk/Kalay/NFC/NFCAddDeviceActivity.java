/*
 * Collects a camera's security code, nickname, Wi-Fi SSID and Wi-Fi password, then hands them to
 * NFCConnectActivity. The SSID field starts with the phone's current Wi-Fi network and can be
 * changed through SelectAPActivity. Both child screens are started for a result, and
 * onActivityResult tells them apart by request code. A successful connect result is passed back
 * unchanged to this screen's caller, and the screen closes. On every resume the NFC state is
 * checked: with no adapter the screen closes, and with NFC disabled a dialog offers the NFC
 * settings.
 */
package com.tutk.Kalay.NFC;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import talvevik.WifiAdmin;

import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.tutk.P2PCam264.DELUX.SelectAPActivity;
import com.upCam.Connect.R;

/**
 * The dialog's ok and cancel callbacks reach this activity only after onResume registers it
 * through the dialog's static setter.
 */
public class NFCAddDeviceActivity extends Activity implements Custom_OkCancle_Dialog.OkCancelDialogListener {

	private LinearLayout errorLayout;
	private EditText securityCodeEdit;
	private EditText nickNameEdit;
	private EditText wifiPasswordEdit;
	private TextView ssidText;
	private TextView errorText;
	private Button connectButton;
	private ScrollView uidScrollView;

	private NfcAdapter nfcAdapter;
	private WifiAdmin wifiAdmin;

	/**
	 * Runs the delayed scroll actions on the thread that created the activity.
	 */
	private Handler handler = new Handler();
	
	/**
	 * The two request codes let onActivityResult tell the access-point picker's result from the
	 * connect screen's result.
	 */
	private static final int SELECTAP_REQUEST = 1;
	private static final int NFCCONNECT_REQUEST = 4;

	private void initListeners() {

		wifiPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// After 350 ms the view scrolls by the full screen height in pixels, which
					// goes past the content. ScrollView clamps this to its bottom, so the password
					// field ends up in view at the bottom.
					handler.postDelayed(new Runnable() {
						public void run() {
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							uidScrollView.scrollTo(0, dm.heightPixels);
						}
					}, 350);
				}
			}
		});

		// A click on a field that already has focus fires no focus change, so the same delayed
		// scroll is repeated here.
		wifiPasswordEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.postDelayed(new Runnable() {
					public void run() {
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						uidScrollView.scrollTo(0, dm.heightPixels);
					}
				}, 350);
			}
		});

		ssidText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(NFCAddDeviceActivity.this, SelectAPActivity.class);
				// The current SSID is sent under key "ssid", but the picker's answer is read back
				// under "SSID".
				intent.putExtra("ssid", ssidText.getText().toString());
				startActivityForResult(intent, SELECTAP_REQUEST);
			}
		});
	}

	private void showNfcDialog() {
		String nfcEnabled_content = getText(R.string.alert_device_nfc_open).toString();
		AlertDialog dialog = new Custom_OkCancle_Dialog(this, nfcEnabled_content);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
		dialog.show();
	}

	@Override
	public void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void ok() {
		startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SELECTAP_REQUEST) {
			// A cancelled picker may return null data, so this returns before data is read.
			if (resultCode != RESULT_OK) {
				return;
			}
			String ssid = data.getStringExtra("SSID");
			if (ssid != null) {
				ssidText.setText(ssid);
			}
		} else if (requestCode == NFCCONNECT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				// Copies every extra the connect screen returned into this screen's own result.
				intent.putExtras(data.getExtras());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_nfc);

		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		TextView textView = (TextView) bar.findViewById(R.id.bar_text);
		textView.setText(getText(R.string.dialog_AddCamera));

		errorLayout = (LinearLayout) findViewById(R.id.layoutErr);
		securityCodeEdit = (EditText) findViewById(R.id.edtSecurityCode);
		nickNameEdit = (EditText) findViewById(R.id.edtNickName);
		wifiPasswordEdit = (EditText) findViewById(R.id.edtWifiPWD);
		ssidText = (TextView) findViewById(R.id.tvSSID);
		errorText = (TextView) findViewById(R.id.tvErr);
		connectButton = (Button) findViewById(R.id.btnConnect);
		uidScrollView = (ScrollView) findViewById(R.id.uidlayout);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		wifiAdmin = new WifiAdmin(this);

		if (wifiAdmin.isWifi()) {
			// Double quotes are removed, so a stored name such as "Home" (with quotes) is shown as
			// Home.
			String ssid = wifiAdmin.getSSID().replace("\"", "");
			ssidText.setText(ssid);
		}

		initListeners();

		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the security code is trimmed. A nickname of three spaces has length 3 and
				// passes the check below.
				String strSecurityCode = securityCodeEdit.getText().toString().trim();
				String strNickName = nickNameEdit.getText().toString();
				String strSSID = ssidText.getText().toString();
				String strSSIDPWD = wifiPasswordEdit.getText().toString();
				// The security code is checked first, so when both fields are empty only the
				// security-code tip is shown.
				if (strSecurityCode.length() == 0) {
					errorText.setText(getText(R.string.tips_dev_security_code));
					errorLayout.setVisibility(View.VISIBLE);
					return;
				} else if (strNickName.length() == 0) {
					errorText.setText(getText(R.string.tips_camera_name));
					errorLayout.setVisibility(View.VISIBLE);
					return;
				}

				Intent intent = new Intent(NFCAddDeviceActivity.this, NFCConnectActivity.class);
				intent.putExtra("dev_pwd", strSecurityCode);
				intent.putExtra("name", strNickName);
				intent.putExtra("ssid", strSSID);
				intent.putExtra("wifi_pwd", strSSIDPWD);
				startActivityForResult(intent, NFCCONNECT_REQUEST);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is repeated on each resume because the listener is held statically by the
		// dialog class, and another screen may have replaced it.
		Custom_OkCancle_Dialog.SetDialogListener(this);
		// The dialog is shown on every resume while NFC is off, including on return from NFC
		// settings after ok(). A phone without NFC has no adapter: the screen closes.
		if (nfcAdapter == null) {
			cancel();
		} else if (!nfcAdapter.isEnabled()) {
			showNfcDialog();
		}
	}
}
