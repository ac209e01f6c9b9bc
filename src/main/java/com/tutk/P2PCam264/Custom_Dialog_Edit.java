/*
 * Shows a two-button confirmation dialog whose message and button labels come from the
 * constructor, and passes each button press to a caller-supplied On_button_click_listener. The
 * constructor inflates the layout as the dialog view, and onCreate binds the same stored text and
 * handler again to the content views. buttonClickHandler uses the view id to choose
 * left_button_click or right_button_click, which call left_click or right_click. Neither path
 * dismisses the dialog, so the listener decides when it closes.
 */
package com.tutk.P2PCam264;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.upCam.Connect.R;

public class Custom_Dialog_Edit extends AlertDialog implements DialogInterface.OnClickListener{
	
	String messageText;
	String leftButtonText;
	String rightButtonText;
	boolean cancelOnTouchOutside;

	public Custom_Dialog_Edit(final Context context, String title, String text, String edittext, String left, String right, boolean canceltouch, boolean isShowxt) {
		super(context);
		messageText = text;
		leftButtonText = left;
		rightButtonText = right;
		cancelOnTouchOutside = canceltouch;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.ok_cancle_dialog, null);
		TextView tvText = (TextView) mView.findViewById(R.id.tvText);
		// The message view becomes visible only when text is non-null; with null it keeps whatever
		// visibility the layout gives it.
		if (text != null)
		{
			tvText.setVisibility(View.VISIBLE);
			tvText.setText(text);
		}
		Button btnCancel;
		btnCancel = (Button) mView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(buttonClickHandler);
		btnCancel.setText(leftButtonText);
		Button btnOK;
		btnOK = (Button) mView.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(buttonClickHandler);
		btnOK.setText(rightButtonText);
		setCanceledOnTouchOutside(cancelOnTouchOutside);

		setView(mView);
	}

	 /**
	  * Must be set through setOn_button_click_Listener before either button is pressed, because
	  * both click methods call it without a null check.
	  */
	 On_button_click_listener buttonClickListener;
	
	public interface On_button_click_listener {
		public abstract void left_click();
		public abstract void right_click();
	}

    public void setOn_button_click_Listener(On_button_click_listener listener) {
        buttonClickListener = listener;
    }
    
    public void left_button_click(DialogInterface dialog) {
    	buttonClickListener.left_click();
    }

    public void right_button_click(DialogInterface dialog, String edittext) {
    	buttonClickListener.right_click();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the view set in the constructor with a new copy of the same layout, so the
		// message, labels and handler are bound again here from the stored fields.
		setContentView(R.layout.ok_cancle_dialog);

		TextView tvText = (TextView) findViewById(R.id.tvText);
		if (messageText != null)
		{
			tvText.setVisibility(View.VISIBLE);
			tvText.setText(messageText);
		}

		Button btnCancel;
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(buttonClickHandler);
		btnCancel.setText(leftButtonText);

		Button btnOK;
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(buttonClickHandler);
		btnOK.setText(rightButtonText);

		setCanceledOnTouchOutside(cancelOnTouchOutside);
	}
	
	private View.OnClickListener buttonClickHandler = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnOK: {
				right_button_click(Custom_Dialog_Edit.this, "");
				break;
			}
			case R.id.btnCancel: {
				left_button_click(Custom_Dialog_Edit.this);
				break;
			}
			}
		}
	};
	
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
