/*
 * Visible children are measured against one cell's size and then placed in child order. GONE
 * children are skipped in both passes, so they take no cell. onMeasure and onLayout each derive
 * cell sizes by dividing the space inside the padding by columns and rows, so the layout pass uses
 * the final bounds.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a grid of equal cells, row by row: setColumns cells across and setRows
 * rows down, each child centred in its cell. The grid keeps the height of all its rows even when
 * fewer children fill them; without a fixed height a row is as tall as its tallest child.
 */
public class GridLayout extends ViewGroup {
	private int columns = 1;
	private int rows = 1;

	public GridLayout(Context context) {
		super(context);
	}

	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColumns(int columns) {
		this.columns = columns;
		requestLayout();
	}

	public void setRows(int rows) {
		this.rows = rows;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer division drops the remainder: 305 px inside the padding over 3 columns gives 101
		// px cells and leaves 2 px unused at the right.
		int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / columns;
		boolean fixedHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		// When the height is not exact, cellHeight starts at 0 and the loop below fills it in.
		int cellHeight = fixedHeight ? (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) / rows : 0;

		// AT_MOST lets a child be smaller than its cell, which onLayout then centres. Math.max
		// keeps padding wider than the view from producing a negative size.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(cellWidth, 0), MeasureSpec.AT_MOST);
		// UNSPECIFIED lets each child report its natural height when the grid's height is not
		// fixed.
		int childHeightSpec = fixedHeight ? MeasureSpec.makeMeasureSpec(Math.max(cellHeight, 0), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.measure(childWidthSpec, childHeightSpec);
			if (!fixedHeight)
				cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
		}

		int height = fixedHeight ? MeasureSpec.getSize(heightMeasureSpec)
				: resolveSize(cellHeight * rows + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / columns;
		// Recomputed from the final bounds, so fixed and measured heights are treated alike.
		int cellHeight = (b - t - getPaddingTop() - getPaddingBottom()) / rows;
		int cell = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int left = getPaddingLeft() + (cell % columns) * cellWidth + (cellWidth - child.getMeasuredWidth()) / 2;
			// cell counts only visible children, so cell 4 in 3 columns sits at column 1 of row 1.
			// A child taller than its cell gets a negative offset and overflows its cell equally
			// above and below.
			int top = getPaddingTop() + (cell / columns) * cellHeight + (cellHeight - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			cell++;
		}
	}
}
