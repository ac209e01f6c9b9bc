/*
 * Turns touches on a VideoMonitor into a Matrix that the monitor draws with. A
 * ScaleGestureDetector scales around the pinch focus, and onTouch pans by how far the center of
 * the pointers moves; both then adjust the matrix so no empty edge shows. Every event goes to both
 * detectors first, and the pan and tap logic in onTouch runs only while monitor.getPTZ() is true.
 * The GestureDetector is used only for onFling, which at 1x sends a PTZ command and, 1.5 s later,
 * a second one posted through the Handler. transform is the one shared state, and getScale reads
 * it back.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.tutk.utils.LogUtils;

/**
 * Touch handler for a VideoMonitor: pinch zoom between 1x and 5x, panning while zoomed, a tap
 * reported as OnClick, and, at 1x, a fling that sends a PTZ command to the channel given by
 * setCamera.
 */
public class ViewMonitorListener implements View.OnTouchListener {
	private VideoMonitor monitor = null;
	private Context context = null;
	private Camera camera = null;
	private Handler handler = null;
	private int channelIndex = -1;

	public ViewMonitorListener(Context context, VideoMonitor monitor) {
		this.monitor = monitor;
		this.context = context;
		initDetectors();
	}

	private void initDetectors() {
		// The listeners passed here are field initializers further down. Instance initializers run
		// before the constructor body, so both are already set when this runs.
		scaleDetector = new ScaleGestureDetector(context, simpleOnScaleGestureListener);
		gestureDetector = new GestureDetector(context, simpleOnGestureListener);
		// Built on the thread that constructs this listener and bound to that thread's Looper, so
		// the delayed PTZ command runs there. That thread must have a Looper, or this constructor
		// throws.
		handler = new Handler();
	}

	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;

	/**
	 * Recomputed on every move; clampTranslation reads them so it leaves a non-panning axis alone.
	 */
	private boolean verticalScrollEnabled = true;
	private boolean horizontalScrollEnabled = true;

	/**
	 * Pointer center at the last event; each move pans by the difference from it.
	 */
	private float lastCenterX;
	private float lastCenterY;

	/**
	 * Pointer count at the last event. It is set to 0 on up or cancel so the next touch resets the
	 * center.
	 */
	private int lastPointerCount;
	/**
	 * Scratch array that getScale fills on every call.
	 */
	private float[] matrixValues = new float[9];
	/**
	 * The one zoom and pan state. setTransform hands it to the monitor after each change, and
	 * getMatrix returns this same object.
	 */
	private final Matrix transform = new Matrix();
	/**
	 * Set by onScale. Cleared on ACTION_DOWN, or by the fling it blocks, so that onFling can skip
	 * the fling that ends a pinch.
	 */
	private boolean hasScaled = false;

	/**
	 * Returns the live matrix, not a copy, so changes made through it take effect the next time it
	 * is applied.
	 */
	public Matrix getMatrix() {
		return transform;
	}

	/**
	 * Only uniform postScale and translations touch the matrix, so the X scale entry is the zoom
	 * level.
	 */
	public final float getScale() {
		transform.getValues(matrixValues);
		return matrixValues[0];
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);

		if (scaleDetector != null)
			scaleDetector.onTouchEvent(event);

		// Both detectors have already seen the event, so a fling still reaches onFling when this
		// returns false.
		if (!monitor.getPTZ()) 
		{
			return false;
		}
		// Get the center x, y of all the pointers
		float centerX = 0.0f;
		float centerY = 0.0f;
		final int pointerCount = event.getPointerCount();

		for (int i = 0; i < pointerCount; i++) {
			centerX += event.getX(i);
			centerY += event.getY(i);
		}
		// Two fingers at x 100 and 300 give a center of 200. Every event has at least one pointer,
		// so the division always has a nonzero divisor.
		centerX /= pointerCount;
		centerY /= pointerCount;

		// A change in the number of pointers restarts the drag from the new center
		if (pointerCount != lastPointerCount) {
			// Without this, lifting one of two fingers would jump the image by the distance
			// between the old and new centers.
			lastCenterX = centerX;
			lastCenterY = centerY;
		}

		lastPointerCount = pointerCount;
		// START, MOVE and END for a pointer can all result in a CANCEL
		// gesture when a view's parent intercepts.

		final int action = event.getAction();
		// getAction() is not masked, so ACTION_POINTER_UP only matches when the lifted pointer has
		// index 0.
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// A new touch clears hasScaled, so a fling made in it is not mistaken for the end of a
			// pinch.
			hasScaled = false;
			// A tap is assumed until the finger travels too far or the touch is cancelled.
			isClickPending = true;
			RectF bounds = getImageBounds();
			// Keeps a scrolling parent from taking the drag while the image is larger than the
			// view.
			if (bounds.width() > monitor.getWidth()
					|| bounds.height() > monitor.getHeight()) {
				// The parent drops this request when the gesture ends, so each new touch asks
				// again.
				monitor.getParent()
						.requestDisallowInterceptTouchEvent(true);
			}
			// Start point for the tap-distance test on move; it uses pointer 0 only.
			downPoint.set(event.getX(), event.getY());
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			// Checked again here because a pinch during this touch can make the image larger than
			// the view.
			RectF bounds = getImageBounds();

			if (bounds.width() > monitor.getWidth()
					|| bounds.height() > monitor.getHeight()) {
				monitor.getParent()
						.requestDisallowInterceptTouchEvent(true);
			}

			float dx = centerX - lastCenterX;
			float dy = centerY - lastCenterY;

			// Reset on each move, so an axis that was blocked earlier pans again once zooming has
			// made it larger than the view.
			verticalScrollEnabled = true;
			horizontalScrollEnabled = true;

			// An axis where the image is narrower than the view does not pan, and clampTranslation
			// leaves that axis alone.
			if (bounds.width() < monitor.getWidth()) {
				horizontalScrollEnabled = false;
				// Zeroing dx keeps a narrow axis where fitToCenter centered it.
				dx = 0;
			}

			if (bounds.height() < monitor.getHeight()) {
				verticalScrollEnabled = false;
				dy = 0;
			}

			// The zoom is reported on every move, not only when it changes.
			float scale = getScale();
			if (monitor.getSimpleMonitorListener() != null) {
				monitor.getSimpleMonitorListener().returnScaleLevel(scale);
			}
			// The image follows the finger: a 10 px move pans it 10 px at any zoom.
			transform.postTranslate(dx, dy);
			// Translating first and then pulling back makes a drag past an edge stop at that edge.
			clampTranslation();
			monitor.setTransform(transform);

			// Stored after panning, so the next move is measured from here even on an axis that
			// did not move.
			lastCenterX = centerX;
			lastCenterY = centerY;

			PointF movePoint = new PointF();
			// Uses pointer 0 only, so travel by a second finger does not cancel the tap.
			movePoint.set(event.getX(), event.getY());
			// Travel over 10 px on either axis cancels the tap.
			if (Math.abs((int) movePoint.x - (int) downPoint.x) > 10 || Math.abs((int) movePoint.y - (int) downPoint.y) > 10) {
				isClickPending = false;
			}
		}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The next touch then starts from its own center.
			lastPointerCount = 0;
			// fall through
		case MotionEvent.ACTION_POINTER_UP:
			// ACTION_CANCEL also reaches this, but a cancelled touch reports no OnClick.
			if (isClickPending && action != MotionEvent.ACTION_CANCEL) {
				// Cleared before the callback, so a later POINTER_UP in the same touch cannot
				// report the same tap again.
				isClickPending = false;
				if (monitor.getSimpleMonitorListener() != null) {
					LogUtils.E(TAG, "---OnClick()---");
					monitor.getSimpleMonitorListener().OnClick();
				}
			}
			break;
		}

		// Consuming the event, ACTION_DOWN included, keeps the rest of this gesture coming to this
		// listener.
		return true;
	}

	/**
	 * Set on down; cleared by more than 10 px of travel or once the tap has been reported.
	 */
	private boolean isClickPending = false;
	/**
	 * Where pointer 0 went down.
	 */
	private PointF downPoint = new PointF();
	private static final String TAG = "ViewMontorListener";

	/**
	 * Pulls an edge back so no gap shows. The bottom and right checks run last and win when both
	 * edges of an axis apply.
	 */
	private void clampTranslation() {
		RectF bounds = getImageBounds();

		float height = monitor.getHeight();
		float width = monitor.getWidth();

		float deltaX = 0, deltaY = 0;

		// A top edge inside the view moves up to 0: bounds top 30 gives deltaY -30.
		if (bounds.top > 0 && verticalScrollEnabled) {
			deltaY = -bounds.top;
		}

		// View 800 high with bounds bottom at 760 gives deltaY 40, which moves the bottom to 800.
		if (bounds.bottom < height && verticalScrollEnabled) {
			deltaY = height - bounds.bottom;
		}

		if (bounds.left > 0 && horizontalScrollEnabled) {
			deltaX = -bounds.left;
		}

		if (bounds.right < width && horizontalScrollEnabled) {
			deltaX = width - bounds.right;
		}

		transform.postTranslate(deltaX, deltaY);
	}

	private ScaleGestureDetector.SimpleOnScaleGestureListener simpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Set on every call, including one at a limit that leaves the matrix unchanged.
			hasScaled = true;
			float scale = getScale();
			float scaleFactorTemp = detector.getScaleFactor();

			// Zoom stays in [1, 5]. At scale 4 with a factor of 1.5, the factor is cut to 5 / 4 =
			// 1.25.
			int maxZoom = 5;
			int minZoom = 1;

			// Zooming in at 5x or out at 1x does not touch the matrix.
			if ((scale < maxZoom && scaleFactorTemp > 1.0f)
					|| (scale > minZoom && scaleFactorTemp < 1.0f)) {
				float scaleFactor = scaleFactorTemp;

				// At scale 1.2 with factor 0.5, the factor becomes 1 / 1.2, so the result is 1x.
				if (scaleFactor * scale < minZoom) {
					scaleFactor = minZoom / scale;
				}

				if (scaleFactor * scale > maxZoom) {
					scaleFactor = maxZoom / scale;
				}
				LogUtils.I(TAG, "scaleFactor = " + scaleFactor + ", X = "
						+ detector.getFocusX() + ", Y = "
						+ detector.getFocusY());

				// Scaling about the focus keeps the point between the fingers in place until
				// fitToCenter shifts the image.
				transform.postScale(scaleFactor, scaleFactor,
						detector.getFocusX(), detector.getFocusY());

				// Runs after every scale step, so zooming back out to 1x leaves the image filling
				// the view.
				fitToCenter();
				monitor.setTransform(transform);

			}

			return true;
		}
	};

	/**
	 * An axis that is smaller than the view is centered; a larger axis gets the same edge snapping
	 * as clampTranslation.
	 */
	private void fitToCenter() {
		RectF bounds = getImageBounds();

		int viewHeight = monitor.getHeight();
		int viewWidth = monitor.getWidth();

		float deltaX = 0, deltaY = 0;

		if (bounds.width() >= viewWidth) {
			if (bounds.left > 0) {
				deltaX = -bounds.left;
			}
			if (bounds.right < viewWidth) {
				deltaX = viewWidth - bounds.right;
			}
		}

		if (bounds.height() >= viewHeight) {
			if (bounds.top > 0) {
				deltaY = -bounds.top;
			}
			if (bounds.bottom < viewHeight) {
				deltaY = viewHeight - bounds.bottom;
			}
		}

		if (bounds.width() < viewWidth) {
			// View 1000 wide, bounds 100..700: deltaX = 500 - 700 + 300 = 100, giving 200..800.
			deltaX = viewWidth * 0.5f - bounds.right + bounds.width() * 0.5f;
		}

		if (bounds.height() < viewHeight) {
			// View 600 high with bounds 50..450 gives 300 - 450 + 200 = 50, which moves the image
			// to 100..500.
			deltaY = viewHeight * 0.5f - bounds.bottom + bounds.height() * 0.5f;
		}
		transform.postTranslate(deltaX, deltaY);
	}

	/**
	 * Returns the bounds of the view's area after the transformation is
	 * applied.
	 * 
	 * @return bounds of the view's area on the view
	 */
	private RectF getImageBounds() {
		// A new RectF on each call, so callers may keep or change it.
		RectF displayRect = new RectF();
		// The view's own rectangle mapped through the matrix: at 2x about the origin, a 400x300
		// view gives bounds 0..800 by 0..600.
		displayRect.set(0, 0, monitor.getWidth(), monitor.getHeight());
		transform.mapRect(displayRect);
		return displayRect;
	}

	private GestureDetector.OnGestureListener simpleOnGestureListener = new GestureDetector.OnGestureListener() {

		// Taps are reported by onTouch's up handling, not from here.
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		// Panning is done in onTouch, so scroll events are ignored here.
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			LogUtils.I(TAG, "[onFling]");

			// Only acts at 1x. The first fling after a pinch that ends at 1x is dropped and clears
			// hasScaled.
			if (getScale() != 1.0f) {
				LogUtils.I(TAG, "[onFling]-return 1");
				return false;
			} else if (hasScaled && getScale() == 1.0f) {
				hasScaled = false;
				LogUtils.I(TAG, "[onFling]-return 2");
				return false;
			}
			LogUtils.I(TAG, "[onFling]     !!");
			LogUtils.I(TAG, "velocityX: " + Math.abs(velocityX)
					+ ", velocityY: " + Math.abs(velocityY));

			// The swipe must travel over 100 px. Horizontal is tested first, so a diagonal swipe
			// counts as left or right.
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 0) {// 向左滑
				// Nothing is sent without a camera and a channel of 0 or more, but the delayed
				// Runnable below is posted anyway.
				if (camera != null && channelIndex >= 0) {
					camera.sendIOCtrl(
							channelIndex,
							AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 6,
									(byte) 8, (byte) 0, (byte) 0, (byte) 0,
									(byte) 0));
				}
			} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 0) {// 向右滑
				if (camera != null && channelIndex >= 0) {
					camera.sendIOCtrl(
							channelIndex,
							AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 3, (byte) 8,
									(byte) 0, (byte) 0, (byte) 0, (byte) 0));
				}
			} else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 0) {// 向上滑

				if (camera != null && channelIndex >= 0) {
					camera.sendIOCtrl(
							channelIndex,
							AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 2, (byte) 8,
									(byte) 0, (byte) 0, (byte) 0, (byte) 0));
				}
			} else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 0) {// 向下滑

				if (camera != null && channelIndex >= 0) {
					camera.sendIOCtrl(
							channelIndex,
							AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 1, (byte) 8,
									(byte) 0, (byte) 0, (byte) 0, (byte) 0));
				}
			}

			// Posted after every fling that gets this far, even when no direction matched. The
			// camera and channel are checked again when it runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (camera != null && channelIndex >= 0) {
						camera.sendIOCtrl(
								channelIndex,
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
								AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
										(byte) 0,
										(byte) 8, (byte) 0, (byte) 0,
										(byte) 0, (byte) 0));
					}
				}
			}, 1500);
			// onTouch ignores the detector's result, so this return value changes nothing.
			return false;
		}

		// onTouch feeds every event to the detector, so returning false here does not stop flings
		// from being detected.
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};

	/**
	 * （使图片回归原点位置）相当于取消缩放和移动.
	 */
	public final void scaleReset() {
		// After the reset getScale returns 1 and the monitor redraws without zoom or pan;
		// hasScaled keeps whatever value it had.
		if (transform != null && monitor != null) {
			transform.reset();
			monitor.setTransform(transform);
		}
	}

	/**
	 * Until this is called with a channel of 0 or more, flings send nothing.
	 */
	public void setCamera(Camera camera, int channelIndex) {
		// The delayed Runnable reads these fields when it runs, so changing them within 1.5 s of a
		// fling sends that second command to the new camera and channel.
		this.camera = camera;
		this.channelIndex = channelIndex;
	}

}
