/*
 * Builds the live view's drop-down menus as PopupWindows over a layout the caller supplies, and
 * sends each item tap to the listener. Menu_PopupWindow_newInstance first closes any menu still
 * open, adds generated channel items for type 2, and gives every child a handler that closes the
 * window before calling back. It then sizes the window to the measured layout.
 */
package com.tutk.P2PCam264.DELUX;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The live view's drop-down choices. Type 1: stream quality, type 3: environment mode (each item of the
 * layout carries the value it sends in its tag); type 2: channel, one item per stream added here.
 */
public class Custom_popupWindow {

	/**
	 * Only the last window built is kept, so clearWindow can close it from a later call.
	 */
	private static PopupWindow popupWindow;

	public interface On_PopupWindow_click_Listener {
		void btn_log_in_out_click(PopupWindow window);

		void btn_infomation_click(PopupWindow window);

		void btn_change_env(int value);

		void btn_onDropbox_click(PopupWindow window);

		void btn_photo(int value);

		void btn_change_ch(int channel);

		void btn_change_quality(int value);

		void btn_add_monitor(HashMap<Integer, Boolean> add_ch_map, int previous_max_channel);
	}

	public static PopupWindow Menu_PopupWindow_newInstance(Context context, LinearLayout layout,
			On_PopupWindow_click_Listener listener, int type, int count) {
		// Closes any menu still showing, so at most one menu built here is open at a time.
		clearWindow();
		if (type == 2) {
			// Item padding is 12 dp converted to pixels; for example, a density of 2.0 gives 24 px
			// on each side.
			int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
			for (int i = 0; i < count; i++) {
				TextView item = new TextView(context);
				// Labels count from 1 but a tap reports the 0-based index, so tapping CH1 sends
				// channel 0.
				item.setText("CH" + (i + 1));
				item.setTextColor(Color.WHITE);
				item.setPadding(padding, padding, padding, padding);
				layout.addView(item);
			}
		}
		// Created focusable, so the window takes touches and the back key while it is open.
		final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < layout.getChildCount(); i++) {
			final View item = layout.getChildAt(i);
			final int index = i;
			// Every child gets a handler, including items that came from the layout XML, and the
			// window closes before the listener runs.
			item.setOnClickListener(v -> {
				window.dismiss();
				if (type == 1) {
					// Types 1 and 3 need each item's tag to hold an integer as text; a missing tag
					// or a non-numeric one throws here.
					listener.btn_change_quality(Integer.parseInt(item.getTag().toString()));
				} else if (type == 2) {
					listener.btn_change_ch(index);
				} else if (type == 3) {
					listener.btn_change_env(Integer.parseInt(item.getTag().toString()));
				}
			});
		}
		// Measured with no limits so the window is exactly as large as its content.
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		window.setWidth(layout.getMeasuredWidth());
		window.setHeight(layout.getMeasuredHeight());
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		popupWindow = window;
		return window;
	}

	public static void clearWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		popupWindow = null;
	}
}
