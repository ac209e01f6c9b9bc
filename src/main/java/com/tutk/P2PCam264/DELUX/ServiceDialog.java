/*
 * Shows an OK/Cancel dialog that can appear over the lock screen. The window flags set at creation
 * show it while locked, dismiss the keyguard, and turn the screen on and keep it on. OK opens
 * MultiViewActivity without finishing this one; Cancel finishes it.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.upCam.Connect.R;

public class ServiceDialog extends Activity
{
			
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// requestWindowFeature has to run before setContentView; requesting a feature after
		// content is added makes the framework throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ok_cancle_dialog);
		
		TextView tvTableInformation = (TextView)this.findViewById(R.id.tvText);
		Button btnOK = (Button)this.findViewById(R.id.btnOK);
		Button btnCancel = (Button)this.findViewById(R.id.btnCancel);
		
		tvTableInformation.setText("XXX");
		btnOK.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// This activity stays on the back stack, so leaving MultiViewActivity with Back
				// returns to this dialog.
				Intent intent = new Intent(ServiceDialog.this, MultiViewActivity.class);
				startActivity(intent);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
}
