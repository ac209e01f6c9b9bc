package com.tutk.P2PCam264.DELUX;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.upCam.Connect.R;

import java.util.Calendar;

public class AboutActivity extends Activity {

	/**
	 * 获取 AV API 版本号
	 * 
	 * @return 以点分隔的 AV API 版本号
	 */
	private String getAvApiVersion() {
		byte[] version = new byte[4];
		int ver = AVAPIs.avGetAVApiVer();
		StringBuffer buf = new StringBuffer();
		version[3] = (byte) ver;
		version[2] = (byte) (ver >>> 8);
		version[1] = (byte) (ver >>> 16);
		version[0] = (byte) (ver >>> 24);

		// The & 0xFF turns each signed byte into 0..255. Without it, a byte of 0x80 would print as
		// -128.
		buf.append(version[0] & 0xFF);
		buf.append('.');

		buf.append(version[1] & 0xFF);
		buf.append('.');

		buf.append(version[2] & 0xFF);
		buf.append('.');

		buf.append(version[3] & 0xFF);

		return buf.toString();
	}

	/**
	 * 获取 IOTC 版本号
	 * 
	 * @return 以点分隔的 IOTC 版本号
	 */
	private String getIotcVersion() {
		int[] version = new int[1];

		// The version comes back through the one-element array as an out parameter, not as a
		// return value.
		IOTCAPIs.IOTC_Get_Version(version);

		byte[] vBytes = new byte[4];
		int ver = version[0];

		StringBuffer buf = new StringBuffer();

		// Unpacks the same way as getAvApiVersion: a big-endian byte order, printed unsigned.
		vBytes[3] = (byte) ver;
		vBytes[2] = (byte) (ver >>> 8);
		vBytes[1] = (byte) (ver >>> 16);
		vBytes[0] = (byte) (ver >>> 24);

		buf.append(vBytes[0] & 0xFF);
		buf.append('.');

		buf.append(vBytes[1] & 0xFF);
		buf.append('.');

		buf.append(vBytes[2] & 0xFF);
		buf.append('.');

		buf.append(vBytes[3] & 0xFF);

		return buf.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		TextView tvIotcVersion = (TextView) findViewById(R.id.tvIOTC);
		TextView tvApiVersion = (TextView) findViewById(R.id.tvAV);
		TextView tvInfo = (TextView) findViewById(R.id.info);

		// Stays empty if the package lookup fails, so the version view then shows blank text.
		String sVersion = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			sVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tvVersion.setText(sVersion);
		tvIotcVersion.setText(getIotcVersion());
		tvApiVersion.setText(getAvApiVersion());

		Calendar calendar = Calendar.getInstance();
		String curYear = String.valueOf(calendar.get(Calendar.YEAR));

		// String.format fills the resource's format arguments with a fixed start year and the year
		// from the device clock.
		tvInfo.setText(String.format(getString(R.string.txtCopyRightInfo), "2016", curYear));
	}
}
