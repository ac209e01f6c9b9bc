/*
 * Wraps the activity's content in a frame with a hidden menu row on top, which toggle() shows or
 * hides at once, with no slide. attachToActivity ignores slideStyle and always moves only the
 * content view, as the library does for SLIDING_CONTENT; the library's SLIDING_WINDOW would move
 * the window's whole decor instead.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/*
 * Stand-in for the SlidingMenu library (not served by Maven Central): only the members the app calls.
 * A side menu over the activity's content, opened and closed by toggle(); while it shows, the content
 * fades by the fade degree and a tap beside the menu closes it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private final LinearLayout behind;
	private final View shadow;
	private View menu;
	private View content;
	private float fadeDegree;
	private int behindOffset;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_NONE;

	public SlidingMenu(Context context) {
		super(context);
		behind = new LinearLayout(context);
		behind.setOrientation(LinearLayout.HORIZONTAL);
		behind.setVisibility(GONE);
		behind.setOnClickListener(v -> toggle(false));
		shadow = new View(context);
		behind.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	/** Only LEFT is supported: the menu comes in from the left. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Only TOUCHMODE_NONE is supported: no swipe opens the menu. */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setMenu(int layoutResId) {
		if (menu != null)
			behind.removeView(menu);
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
		behind.addView(menu, 0, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
	}

	/** Moves the activity's content into this view, under the menu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = activity.findViewById(android.R.id.content);
		content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void toggle() {
		toggle(true);
	}

	/** Opens the menu if it is closed, else closes it (animate is not supported). */
	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			behind.setVisibility(GONE);
			content.setAlpha(1f);
		} else {
			menu.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels - behindOffset;
			menu.requestLayout();
			behind.setVisibility(VISIBLE);
			content.setAlpha(1f - fadeDegree);
		}
	}
}
