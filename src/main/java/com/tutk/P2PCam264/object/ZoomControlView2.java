/*
 * Turns touches on the zoom-in and zoom-out image buttons into either a short click or a long
 * press followed by a release. A touch down records the time and direction in fields both buttons
 * share, and posts MSG_LONG_CLICK to longClickHandler after DELAY_TIME milliseconds. If the
 * message is still pending at release it is removed, and the held time chooses between onZoomClick
 * and onZoomLongClickCancel. If the message is delivered first, handleMessage reports
 * onZoomLongClick.
 */
package com.tutk.P2PCam264.object;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.upCam.Connect.R;

public class ZoomControlView2 extends View{
	private ImageView zoomInButton = null;
	private ImageView zoomOutButton = null;
	
	/**
	 * Direction of the latest press, read by handleMessage and the release branches; both buttons
	 * write it, so the button pressed last decides what the callbacks report.
	 */
	private boolean isZoomIn;
	private long pressTime;
	
	public interface ZoomLongClickListener{
		void onZoomLongClick(boolean isZoomIn);
		void onZoomLongClickCancel(boolean isZoomIn);
	}
	
	public interface ZoomClickListener{
		void onZoomClick(boolean isZoomIn);
	}
	
	private OnTouchListener zoomInTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressTime = System.currentTimeMillis();
					isZoomIn = true;
					longClickHandler.sendEmptyMessageDelayed(MSG_LONG_CLICK, DELAY_TIME);
					zoomInButton.setImageResource(R.drawable.btn_tb_upcam_zoomin_h);
					ZoomControlView2.this.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					longClickHandler.removeMessages(MSG_LONG_CLICK);
					// Released after 250 ms: 250 < 400, so onZoomClick fires and no long-press
					// callback ran. Released after 600 ms: onZoomLongClick already fired near 400
					// ms, and this branch reports onZoomLongClickCancel.
					if ((System.currentTimeMillis() - pressTime) < DELAY_TIME) {
						if (zoomClickListener != null) {
							zoomClickListener.onZoomClick(isZoomIn);
						}
					} else {
						if (zoomLongClickListener != null) {
							zoomLongClickListener.onZoomLongClickCancel(isZoomIn);
						}
					}
					zoomInButton.setImageResource(R.drawable.btn_tb_upcam_zoomin_n);
					ZoomControlView2.this.invalidate();
				// ACTION_UP has no break and falls into this case, whose break ends the switch, so
				// the release work above runs once and the CANCEL branch does not.
				case MotionEvent.ACTION_MOVE:
					break;
				// A cancelled or outside touch counts as a release under the same elapsed-time
				// rule, so a long press still gets its cancel callback and the image is restored.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					longClickHandler.removeMessages(MSG_LONG_CLICK);
					if ((System.currentTimeMillis() - pressTime) < DELAY_TIME) {
						if (zoomClickListener != null) {
							zoomClickListener.onZoomClick(isZoomIn);
						}
					} else {
						if (zoomLongClickListener != null) {
							zoomLongClickListener.onZoomLongClickCancel(isZoomIn);
						}
					}
					zoomInButton.setImageResource(R.drawable.btn_tb_upcam_zoomin_n);
					ZoomControlView2.this.invalidate();
					break;
				default:
					break;
			}
			return true;
		}
	};
	
	/**
	 * Same state machine as the zoom-in listener, with isZoomIn set to false and the zoom-out
	 * images.
	 */
	private OnTouchListener zoomOutTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressTime = System.currentTimeMillis();
					isZoomIn = false;
					longClickHandler.sendEmptyMessageDelayed(MSG_LONG_CLICK, DELAY_TIME);
					Log.i("TocoTest", "ACTION_DOWN----sendEmptyMessageDelayed，MSG_LONG_CLICK");
					zoomOutButton.setImageResource(R.drawable.btn_tb_upcam_zoomout_h);
					ZoomControlView2.this.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					Log.i("TocoTest", "ACTION_UP---sendEmptyMessageDelayed，MSG_LONG_CLICK");
					longClickHandler.removeMessages(MSG_LONG_CLICK);
					if ((System.currentTimeMillis() - pressTime) < DELAY_TIME) {
						if (zoomClickListener != null) {
							zoomClickListener.onZoomClick(isZoomIn);
						}
					} else {
						if (zoomLongClickListener != null) {
							zoomLongClickListener.onZoomLongClickCancel(isZoomIn);
						}
					}
					zoomOutButton.setImageResource(R.drawable.btn_tb_upcam_zoomout_n);
					ZoomControlView2.this.invalidate();
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					Log.i("TocoTest", "ACTION_CANCEL---removeMessages，");
					longClickHandler.removeMessages(MSG_LONG_CLICK);
					if ((System.currentTimeMillis() - pressTime) < DELAY_TIME) {
						if (zoomClickListener != null) {
							zoomClickListener.onZoomClick(isZoomIn);
						}
					} else {
						if (zoomLongClickListener != null) {
							zoomLongClickListener.onZoomLongClickCancel(isZoomIn);
						}
					}
					zoomOutButton.setImageResource(R.drawable.btn_tb_upcam_zoomout_n);
					ZoomControlView2.this.invalidate();
					break;
				default:
					break;
			}
			return true;
		}
	};
	
	public ZoomControlView2(Context context, Activity activity) {
		super(context);
		zoomInButton = (ImageView)activity.findViewById(R.id.button_zoomin);
		zoomOutButton = (ImageView)activity.findViewById(R.id.button_zoomout);
		zoomInButton.setOnTouchListener(zoomInTouchListener);
		zoomOutButton.setOnTouchListener(zoomOutTouchListener);
	}
	
	public void setOnZoomClickListener(ZoomClickListener l) {
		zoomClickListener = l;
	}
	
	public void setOnZoomLongClickListener(ZoomLongClickListener l) {
		zoomLongClickListener = l;
	}
	
	/**
	 * Declared after the listeners but read only inside callbacks, which run after construction,
	 * so they are initialised by the time any touch arrives.
	 */
	private static final int DELAY_TIME = 400;
	private static final int MSG_LONG_CLICK = 0;
	private ZoomClickListener zoomClickListener;
	private ZoomLongClickListener zoomLongClickListener;
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that creates this
	 * view, and the delayed MSG_LONG_CLICK is delivered on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler longClickHandler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LONG_CLICK) {
				if (zoomLongClickListener != null) {
					zoomLongClickListener.onZoomLongClick(isZoomIn);
				}
			}
		}
		
	};
	
}
