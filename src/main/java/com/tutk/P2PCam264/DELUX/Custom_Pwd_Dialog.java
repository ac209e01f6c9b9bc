/*
 * Shows a message with a password field and OK and Cancel buttons. OK passes the field's current
 * text to a listener kept in a static field, shared by all instances and set with
 * SetDialogListener, and then dismisses. Cancel only dismisses, because the listener interface has
 * no cancel callback.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.upCam.Connect.R;

public class Custom_Pwd_Dialog extends AlertDialog{
	
	private static PwdDialogListener pwdDialogListener;
	
	public Custom_Pwd_Dialog(Context context, String msgStr) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.pwd_dialog, null);
       
        setView(convertView);
        
        TextView msgText = ((TextView) convertView.findViewById(R.id.tvText));
        // Final so the OK handler can read the field when clicked.
        final EditText pwdEditText = (EditText) convertView.findViewById(R.id.etPwd);
        
        Button okButton = (Button)convertView.findViewById(R.id.btnOK);
        Button cancelBtn = (Button)convertView.findViewById(R.id.btnCancel);
        
        msgText.setText(msgStr);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pwdDialogListener != null) {
					// The text is read at click time, so it is an empty string if nothing was
					// typed.
					pwdDialogListener.ok(pwdEditText.getText().toString());
				}
				Custom_Pwd_Dialog.this.dismiss();				
			}
		});
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Closes without calling the listener, so the caller gets no notice of a cancel.
				Custom_Pwd_Dialog.this.dismiss();
			}
		});              
    }
	
	public static void SetDialogListener(PwdDialogListener dialogListener) {
		pwdDialogListener = dialogListener;
	}
	
	public interface PwdDialogListener {
		void ok(String pwdStr);
	}
}
