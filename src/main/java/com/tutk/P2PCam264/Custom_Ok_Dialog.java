/*
 * Shows a one-button message dialog and notifies every registered DialogListener when the button
 * is pressed. Listeners are kept in a synchronized list that TK_registDialogListener and
 * TK_unregistDialogListener change under its lock, so each listener is held at most once. A press
 * calls clickok(-1) on each non-null listener in registration order and then dismisses the dialog.
 * Both constructors build the same view from ok_dialog.
 */
package com.tutk.P2PCam264;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.upCam.Connect.R;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Custom_Ok_Dialog extends AlertDialog{
	
	public interface DialogListener{
		public void clickok(int id);
	}
	
	/**
	 * A Vector wrapped by Collections.synchronizedList; the register and unregister methods lock
	 * on this list so that the contains check and the change happen as one step.
	 */
	private volatile List<DialogListener> dialogListeners = Collections.synchronizedList(new Vector<DialogListener>());

	public Custom_Ok_Dialog(Context context, String text, String btnText) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.ok_dialog, null);

		setView(mView);

		TextView tvText = (TextView) mView.findViewById(R.id.tvText);
		Button btnXt;
		btnXt = (Button) mView.findViewById(R.id.btnSingle);
		tvText.setText(text);
		btnXt.setText(btnText);
		btnXt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					for(int i = 0; i < dialogListeners.size(); i++){
						DialogListener listener = dialogListeners.get(i);
						
						if(listener != null){
							// The id passed is always -1 for this dialog.
							listener.clickok(-1);	
						}
					}
					
					Custom_Ok_Dialog.this.dismiss();
				}
					
		});
	}
	
	/**
	 * Returns true only when the listener was not already present and has been added, so
	 * registering the same listener a second time returns false.
	 */
	public boolean TK_registDialogListener(DialogListener listener){
		boolean result = false;
		
		synchronized(dialogListeners){
			if(!dialogListeners.contains(listener)){
				dialogListeners.add(listener);
				result = true;
			}
		}

		
		return result;
	}
	
	public boolean TK_unregistDialogListener(DialogListener listener){
		boolean result = false;
		
		synchronized(dialogListeners){
			if(dialogListeners.contains(listener)){
				dialogListeners.remove(listener);
				result = true;
			}
		}

		
		return result;
	}
	  
	public Custom_Ok_Dialog(Context _context, String titletext, String text, String btnText) {
		super(_context);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.ok_dialog, null);
		
		setView(mView);
		
		TextView tvText = (TextView) mView.findViewById(R.id.tvText);
		Button btnXt;
		btnXt = (Button) mView.findViewById(R.id.btnSingle);
		tvText.setText(text);
		btnXt.setText(btnText);
		btnXt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					for(int i = 0; i < dialogListeners.size(); i++){
						DialogListener listener = dialogListeners.get(i);
						
						if(listener != null){
							listener.clickok(-1);	
						}
					}
					
					Custom_Ok_Dialog.this.dismiss();
				}
					
		});
	}
}
