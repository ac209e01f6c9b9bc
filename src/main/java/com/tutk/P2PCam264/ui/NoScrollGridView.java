/*
 * Grows to full height so that all cells show inside an outer scrolling list.
 */
package com.tutk.P2PCam264.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The gallery's day grid sits in a row of a scrolling list, so it takes the height of all its
 * cells: every one shows and only the outer list scrolls.
 */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps its mode in the top two bits, so the size must fit the lower 30;
		// AT_MOST with this size lets GridView report the height of all its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
