/*
 * Builds a two-button confirmation dialog with a message from the caller. Either button first
 * dismisses the dialog and then reports ok or cancel to a listener kept in a static field. That
 * listener is shared by every instance: the last one set through SetDialogListener wins, and it
 * stays set after the dialog closes.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.upCam.Connect.R;

public class Custom_OkCancle_Dialog extends AlertDialog{
	
	private final Button okButton;
	private final Button cancelButton;
	/**
	 * Static, so setting it for one dialog also changes it for any other open instance.
	 */
	private static OkCancelDialogListener okCancelListener;
	
	public Custom_OkCancle_Dialog(Context context, String msgStr) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.ok_cancle_dialog, null);
       
        setView(convertView);
        
        TextView msgText = ((TextView) convertView.findViewById(R.id.tvText));
        okButton = (Button)convertView.findViewById(R.id.btnOK);
        cancelButton = (Button)convertView.findViewById(R.id.btnCancel);
        
        msgText.setText(msgStr);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses before the callback, so the listener runs with the dialog already
				// closing. If no listener is set, the click only closes the dialog.
				Custom_OkCancle_Dialog.this.dismiss();
				if(okCancelListener != null)
					okCancelListener.ok();				
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Custom_OkCancle_Dialog.this.dismiss();
				if(okCancelListener != null)
					okCancelListener.cancel();
			}
		});   
    }
	
	public static void SetDialogListener(OkCancelDialogListener dialogListener) {
		okCancelListener = dialogListener;
	}
	
	/**
	 * The cancel label comes first and the ok label second, which is the reverse of the button
	 * order in the listener interface.
	 */
	public void SetOKCancelText(String cancelStr, String okStr) {
		cancelButton.setText(cancelStr);
		okButton.setText(okStr);
	}
	
	public interface OkCancelDialogListener {
		void ok();
		void cancel();
	}
}
