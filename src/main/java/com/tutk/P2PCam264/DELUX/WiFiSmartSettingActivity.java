/*
 * Sends the phone's current Wi-Fi SSID and a typed password to a device through HiSmartWifiSet
 * smart connection, then hands off to a LAN search. loadWifiInfo reads the connected SSID and
 * derives an auth mode code from the matching scan result. The refresh button starts the broadcast
 * and a ProgressThread, which posts tick message 100 every 600 ms and a final 200 after about a
 * minute. Message 200 stops the broadcast and opens LanSerchActivity for a result, whose extras
 * are passed back to this activity's caller. The thread, the handler and onDestroy share bRunning
 * to stop the loop.
 */
package com.tutk.P2PCam264.DELUX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hichip.HiSmartWifiSet;
import com.upCam.Connect.R;

import java.util.List;

public class WiFiSmartSettingActivity extends Activity
{

	private TextView ssidText;
	private EditText passwordEdit;
	private ImageButton refreshButton;
	private ImageButton backButton;
	private ProgressBar progressBar;
	private TextView progressText;

	private WifiManager wifiManager;

	private String ssid;
	private String authMode;
	/**
	 * Numeric mode passed to HiStartSmartConnection; it stays 0 if no scan result matches the
	 * SSID.
	 */
	private byte authModeCode;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other outcome, including a cancelled search, finishes without setting a result, so
		// the caller sees RESULT_CANCELED.
		if(requestCode == 0 && resultCode == RESULT_OK)
		{
			Bundle extras = data.getExtras();
			Intent mIntent = new Intent();
			mIntent.putExtras(extras);
			setResult(RESULT_OK, mIntent);
			finish();
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wifismartsetting);

		ssidText = (TextView) findViewById(R.id.tvSSID);
		passwordEdit = (EditText) findViewById(R.id.edtWifiPWD);
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.txt_progress);

		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				String new_pwd;
				new_pwd = passwordEdit.getText().toString();

				// Disabled before validation; only the empty-password path enables it again, so
				// after a start the field stays locked.
				passwordEdit.setEnabled(false);

				// An empty password shows a toast and returns before anything is sent or the
				// progress UI appears.
				if(new_pwd.length() < 1)
				{
					Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_LONG).show();
					passwordEdit.setEnabled(true);
					return;
				}
				Log.i("tag", "Start Connection ssid:" + ssid + " mode:" + authMode);
				HiSmartWifiSet.HiStartSmartConnection(ssid, new_pwd,authModeCode);
				
				refreshButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				progressText.setVisibility(View.VISIBLE);

				String progress_txt = getText(R.string.jumping).toString()
						+ "0%";
				progressText.setText(progress_txt);

				// Each tap creates a new thread; the button is disabled just above, so it cannot
				// start a second run.
				connectThread = new ProgressThread();
				connectThread.start();
			}
		});

		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mProgress = 0;
				finish();
			}
		});

		loadWifiInfo();
	}

	private void loadWifiInfo()
	{
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled())
		{
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			int ipaddr = wifiinfo.getIpAddress();
			String ipBroadCast = (((ipaddr) & 0xff) + "."
					+ ((ipaddr >> 8) & 0xff) + "." + ((ipaddr >> 16) & 0xff) + "." + 255);
			// getSSID wraps the name in double quotes when it decodes as UTF-8; the quotes are
			// stripped so it can match ScanResult.SSID, which has none.
			ssid = wifiinfo.getSSID();
			int nLength = ssid.length();
			// An empty SSID returns before the text view and authMode are set.
			if(nLength < 1)
				return;
			if(ssid.startsWith("\"") && ssid.endsWith("\""))
			{
				ssid = ssid.substring(1, nLength - 1);
			}
			ssidText.setText(ssid);

			List<ScanResult> scanResults = wifiManager.getScanResults();
			int scan_size = scanResults.size();

			for(int i = 0; i < scan_size; i++)
			{
				ScanResult scanRes = scanResults.get(i);
				// Only scan entries with the same SSID are considered; the first one that reaches
				// a branch with break decides the mode.
				if(scanRes.SSID.equals(ssid))
				{
					boolean WPA = scanRes.capabilities.contains("WPA-PSK");
					boolean WPA2 = scanRes.capabilities.contains("WPA2-PSK");
					boolean WPA_E = scanRes.capabilities.contains("WPA-EAP");
					boolean WPA2_E = scanRes.capabilities.contains("WPA2-EAP");
					boolean TKIP = scanRes.capabilities.contains("TKIP");
					boolean AES = scanRes.capabilities.contains("CCMP");

					// Order matters: WEP first, then WPA+WPA2 combinations from most ciphers to
					// fewest, then WPA2-only and WPA-only PSK, then EAP. For example
					// "[WPA2-PSK-CCMP][ESS]" gives WPA2 and AES true and WPA and TKIP false, so
					// the WPA2 && AES branch sets code 9.
					if(scanRes.capabilities.contains("WEP"))
					{
						authMode = "OPEN-WEP";
						authModeCode = 1;
						break;
					}
					else if(WPA && WPA2 && AES && TKIP)
					{
						authMode = "WPA-PSK WPA2-PSK TKIP AES";
						authModeCode = 14;
						break;
					}
					else if(WPA && WPA2 && TKIP)
					{
						authMode = "WPA-PSK WPA2-PSK TKIP";
						authModeCode = 13;
						break;
					}
					else if(WPA && WPA2 && AES)
					{
						authMode = "WPA-PSK WPA2-PSK AES";
						authModeCode = 12;
						break;
					}
					else if(WPA2 && AES && TKIP)
					{
						authMode = "WPA2-PSK TKIP";
						authModeCode = 11;
						break;
					}
					else if(WPA2 && TKIP)
					{
						authMode = "WPA2-PSK TKIP";
						authModeCode = 10;
						break;
					}
					else if(WPA2 && AES)
					{
						authMode = "WPA2-PSK AES";
						authModeCode = 9;
						break;
					}
					else if(WPA && AES && TKIP)
					{
						authMode = "WPA-PSK TKIP";
						authModeCode = 8;
						break;
					}
					else if(WPA && TKIP)
					{
						authMode = "WPA-PSK TKIP";
						authModeCode = 7;
						break;
					}
					else if(WPA && AES)
					{
						authMode = "WPA-PSK AES";
						authModeCode = 6;
						break;
					}
					else if(WPA_E && WPA2_E)
					{
						authMode = "WPA-EAP WPA2-EAP";
						authModeCode = 5;
						break;
					}
					else if(WPA2_E)
					{
						authMode = "WPA2-EAP";
						authModeCode = 4;
						break;
					}
					else if(WPA_E)
					{
						authMode = "WPA-EAP";
						authModeCode = 3;
						break;
					}
					else
					{
						authMode = "OPEN";
						authModeCode = 0;
					}
				}
			}
			Log.d("camera", "Auth Mode  = " + authMode);
		}
	}

	private ProgressThread connectThread;
	/**
	 * Tick count from 0 to 100, written by ProgressThread and read by the handler on the UI
	 * thread.
	 */
	public int mProgress = 0;
	/**
	 * Setting bRunning to false ends ProgressThread's loop and stops it from posting message 200.
	 */
	public boolean bRunning = true;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{

		public void handleMessage(android.os.Message msg)
		{

			super.handleMessage(msg);
			switch(msg.what)
			{
			// Progress tick sent by ProgressThread. mProgress is read here, as set by the thread.
			case 100:
				// A tick that reads mProgress at 100 or more leaves the bar and text unchanged.
				if(mProgress < 100)
				{
					progressBar.setProgress(mProgress);
					String txt = getText(R.string.jumping).toString() + mProgress
							+ "%";
					progressText.setText(txt);
				}
				break;
			case 200:
				// Clears bRunning so the thread loop ends, hides the progress UI and stops the
				// broadcast before the LAN search starts.
				bRunning = false;
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				HiSmartWifiSet.HiStopSmartConnection();

				Intent intent = new Intent();
				intent.setClass(WiFiSmartSettingActivity.this,
						LanSerchActivity.class);
				// Request code 0 is the one onActivityResult checks to forward the search result.
				startActivityForResult(intent, 0);

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Ticks every 600 ms for up to 100 ticks, about 60 s in all. It stops early once bRunning is
	 * false.
	 */
	public class ProgressThread extends Thread
	{

		@Override
		public void run()
		{
			mProgress = 0;
			// Each pass sleeps 600 ms, posts a tick, then increments. After 100 passes mProgress
			// is 100 and the loop ends, about 60 s in all.
			while(mProgress < 100 && bRunning == true)
			{
				try
				{
					Thread.sleep(600);
					handler.obtainMessage(100).sendToTarget();
				}
				catch(InterruptedException e)
				{
					// An interrupt is only logged; the pass still increments and the loop
					// continues.
					e.printStackTrace();
				}
				mProgress++;
			}
			// Only a run that reached 100 without being stopped posts 200; onDestroy clears
			// bRunning, so a closed activity does not launch the search.
			if(bRunning == true)
			{
				handler.obtainMessage(200).sendToTarget();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mProgress = 0;
		bRunning = false;
		// Also stops the broadcast when the activity is closed in the middle of a run.
		HiSmartWifiSet.HiStopSmartConnection();
	}

}
