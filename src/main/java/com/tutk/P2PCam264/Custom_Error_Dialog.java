/*
 * Shows an error dialog that displays a numeric error code and offers an open button and a cancel
 * button. Each button first dismisses the dialog and then reports the press if a DialogListener
 * has been set. The open press carries the same error code that was passed to the constructor.
 * showDialog centers the window, shows it, then sets its width to two thirds of the display width.
 */
package com.tutk.P2PCam264;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.upCam.Connect.R;

public class Custom_Error_Dialog extends android.app.AlertDialog{

	private DialogListener dialogListener = null;	
	private TextView textHint = null;
	private TextView textHttp = null;
	private TextView textCode = null;
	private Button btnOpen = null, btnCancel = null;
	
	public interface DialogListener{
		public void clickOpen(int iErrorCode);
		public void clickCancel();
	}
	
	public Custom_Error_Dialog(Context context, final int iErrorCode) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.error_dialog, null);
		
		setView(mView);

		textCode = (TextView) mView.findViewById(R.id.textErrorCode);
		textHint = (TextView) mView.findViewById(R.id.textHint);
		textHttp = (TextView) mView.findViewById(R.id.textHttp);
		btnOpen = (Button)mView.findViewById(R.id.btnWeb);
		btnCancel = (Button)mView.findViewById(R.id.btnCancel);
		
		btnOpen.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				dismiss();
				
				if(dialogListener != null){
					dialogListener.clickOpen(iErrorCode);
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				dismiss();
				
				if(dialogListener != null){
					dialogListener.clickCancel();
				}
			}
		});
		
		// The code is appended to the localized label, so error 12 appears as that label followed
		// by 12.
		textCode.setText(context.getString(R.string.dialog_error_code_text) + iErrorCode);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	public void setDialogListener(DialogListener listener){
		dialogListener = listener;
	}
	
	public void showDialog(){
		Window wd = this.getWindow();
		wd.setGravity(Gravity.CENTER);
		show();
		// The width is set after show(); on a display 1080 pixels wide it becomes 1080*2/3 = 720
		// pixels.
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = wd.getWindowManager().getDefaultDisplay().getWidth()*2/3;
		this.getWindow().setAttributes(lp);
	}
}
