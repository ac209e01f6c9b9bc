/*
 * Shows a one-button message dialog with a message and button label from the caller. A click
 * reports a number to a listener kept in a static field, set through registDialogListener and
 * shared by all instances, and then dismisses the dialog. The first constructor always reports -1.
 * The second reports the caller's which value, so a single listener can tell dialogs apart.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.upCam.Connect.R;

public class Custom_Ok_Dialog extends AlertDialog {
	
	/**
	 * Static: the last listener registered serves every instance and stays until it is replaced.
	 */
	private static DialogListener dialogListener;
	
	public Custom_Ok_Dialog(Context context, String msgStr, String singleName) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.ok_dialog, null);
       
        setView(convertView);
        
        TextView msgText = ((TextView) convertView.findViewById(R.id.tvText));
        Button okButton = (Button)convertView.findViewById(R.id.btnSingle);
        
        msgText.setText(msgStr);
        okButton.setText(singleName);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is called before dismiss, so it runs while the dialog is still
				// showing.
				if(dialogListener != null)
					dialogListener.click(-1);
        		    Custom_Ok_Dialog.this.dismiss();
			}
        });      
    }
	
	/**
	 * which is final because the anonymous click handler captures it and passes it to click.
	 */
	public Custom_Ok_Dialog(Context context, String msgStr, String singleName, final int which) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.ok_dialog, null);
       
        setView(convertView);
        
        TextView msgText = ((TextView) convertView.findViewById(R.id.tvText));
        Button okButton = (Button)convertView.findViewById(R.id.btnSingle);
        
        msgText.setText(msgStr);
        okButton.setText(singleName);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialogListener != null)
					dialogListener.click(which);
        		Custom_Ok_Dialog.this.dismiss();
			}
        });      
    }
	
	/**
	 * Replaces any listener already registered. Passing null stops the callbacks, but clicks still
	 * dismiss the dialog.
	 */
	public static void registDialogListener(DialogListener listener) {
		dialogListener = listener;
	}
	
	public interface DialogListener {
         void click(int which); 
    }

}
