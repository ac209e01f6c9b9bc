/*
 * Shows one switch for push notifications, loaded from a private preferences file, and on Back
 * tells the caller whether it changed. onCreate reads the stored flag into both the switch and
 * initialChecked. onKeyDown compares the two: on a change it saves the new value and returns it as
 * a "settings" extra with RESULT_OK, otherwise it returns RESULT_CANCELED.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.upCam.Connect.R;

public class PushSettingActivity extends Activity 
{
	private Switch pushSwitch;
	private SharedPreferences preferences;
	/**
	 * Value read at creation; on Back it is the baseline that decides whether anything is saved
	 * and reported.
	 */
	private boolean initialChecked;

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_setting);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView title = toolbar.findViewById(R.id.bar_text);
		title.setText(getText(R.string.txt_Noti_settings));
		pushSwitch = (Switch)findViewById(R.id.swPush);
		preferences = getSharedPreferences("Push Setting", MODE_PRIVATE);
		// Defaults to false when the key has never been written.
		initialChecked = preferences.getBoolean("settings", false);
		pushSwitch.setChecked(initialChecked);	
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{  
			if(initialChecked!=pushSwitch.isChecked())
			{
				// commit writes synchronously, so the value is stored before the caller receives
				// the result.
				preferences.edit().putBoolean("settings", pushSwitch.isChecked()).commit();	
				Intent resultIntent = new Intent();
				resultIntent.putExtra("settings", pushSwitch.isChecked());
				setResult(RESULT_OK, resultIntent);
				finish();
			}
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
