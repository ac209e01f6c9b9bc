/*
 * Keeps at most one progress dialog open through its static show method. Each call dismisses the
 * dialog created by the previous call, builds a new one with the given settings, shows it and
 * stores it in currentDialog. A null title or message leaves that part unset.
 */
package com.tutk.P2PCam264;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

public class IOTCProgressDialog extends ProgressDialog {

	/**
	 * Holds the last dialog made by show and is never cleared, so a later call also dismisses a
	 * dialog that was already closed.
	 */
	private static IOTCProgressDialog currentDialog = null;
	
    public IOTCProgressDialog(Context context) {    
        super(context);    
    }    
       
    public static IOTCProgressDialog show(Context context, CharSequence title,    
            CharSequence message, boolean indeterminate,boolean cancelable)    
    {    
        if(currentDialog != null){
        	currentDialog.dismiss();
        }
        
        currentDialog = new IOTCProgressDialog(context); 
        
        if(message != null){
        	currentDialog.setMessage(message);
        }
        
        if(title != null){
        	currentDialog.setTitle(title);
        }
        
        currentDialog.setCancelable(cancelable);
        currentDialog.setIndeterminate(indeterminate);               
        currentDialog.show();    
        return currentDialog;
    }    
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// consume every touch so it does not reach the dialog
    	return true;
    }
}
