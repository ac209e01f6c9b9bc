/*
 * Sets a ListView's height to the measured sum of its rows and dividers.
 */
package com.tutk.P2PCam264.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utility {

	/**
	 * A ListView inside a row of another list gets no room to scroll, so it is made as tall as all
	 * its rows and dividers together.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Zero is the UNSPECIFIED spec, so each row gives its natural height.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Three rows of 100 px with 2 px dividers give 300 + 2 * 2 = 304.
		params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
