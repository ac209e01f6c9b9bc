/*
 * Gives each item margins of half the spacing, so two neighbouring items end up one full spacing
 * apart; for example, spacing 16 gives 8 px per side, and an odd spacing of 15 gives 7.
 * Orientation is read on every layout pass, so a value changed with setOrientation applies from
 * the next pass.
 */
package com.tutk.P2PCam264.DELUX.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Space around the home grid's rows: above and below in portrait (one column), all round in landscape (two). */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;
	private int orientation;

	public GridItemDecoration(int spacing, int orientation) {
		this.spacing = spacing;
		this.orientation = orientation;
	}

	/** 0 portrait, 1 landscape */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		int half = spacing / 2;
		if (orientation == 1) {
			outRect.set(half, half, half, half);
		} else {
			outRect.set(0, half, 0, half);
		}
	}
}
