/*
 * Wires the zoom-in and zoom-out image buttons found in the given activity to ControlRefresh
 * callbacks. Pressing a button calls onZoomIn or onZoomOut and swaps in its highlighted image.
 * Lifting or cancelling the touch calls onStop through stopZoom and restores the normal image. The
 * callback comes from setControlRefresh, and both button listeners share it.
 */
package com.tutk.P2PCam264.object;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import java.util.Timer;
import java.util.TimerTask;

public class ZoomControlView extends View{
	private ImageView zoomInButton = null;
	private ImageView zoomOutButton = null;
	private float lastTouchX;
	private float lastTouchY;
	public interface ControlRefresh{
		void onZoomIn();
		void onZoomOut();
		void onStop();
	}
	
	private Timer timer = new Timer();
	private TimerTask timerTask = null;
	private ControlRefresh controlRefresh = null;
	private OnTouchListener zoomInTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LogUtils.I("testlog","ZoomIn action = "+event.getAction());
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				if(controlRefresh != null) controlRefresh.onZoomIn();
				zoomInButton.setImageResource(R.drawable.btn_tb_upcam_zoomin_h);
				
			}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				stopZoom();
				zoomInButton.setImageResource(R.drawable.btn_tb_upcam_zoomin_n);
			}
			
			// Returning true consumes the DOWN event, which Android requires for the later UP or
			// CANCEL events of the same gesture to reach this listener.
			return true;
		}
	};
	
	private OnTouchListener zoomOutTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LogUtils.I("testlog","ZoomOut action = "+event.getAction());
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				if(controlRefresh != null) controlRefresh.onZoomOut();
				zoomOutButton.setImageResource(R.drawable.btn_tb_upcam_zoomout_h);
			}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				stopZoom();
				zoomOutButton.setImageResource(R.drawable.btn_tb_upcam_zoomout_n);
			}
			
			return true;
		}
	};
	
	/**
	 * The activity must already have its layout set; otherwise findViewById returns null and
	 * setOnTouchListener throws NullPointerException.
	 */
	public ZoomControlView(Context context,Activity activity) {
		super(context);
		zoomInButton = (ImageView)activity.findViewById(R.id.button_zoomin);
		zoomOutButton = (ImageView)activity.findViewById(R.id.button_zoomout);
		
		zoomInButton.setOnTouchListener(zoomInTouchListener);
		zoomOutButton.setOnTouchListener(zoomOutTouchListener);
	}
	
	private void stopZoom()
	{
		if(timerTask != null){
			timerTask.cancel();
		}
		if(controlRefresh != null) controlRefresh.onStop();
	}
	
	public void setControlRefresh(ControlRefresh controlRefresh)
	{
		// A null argument is ignored, so once set the callback cannot be cleared through this
		// method; before any call, touches only change the button images.
		if(controlRefresh != null){
			this.controlRefresh = controlRefresh;
		}
	}

}
