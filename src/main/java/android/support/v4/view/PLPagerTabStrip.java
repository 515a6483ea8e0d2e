/*
 * Draws a PagerTabStrip indicator whose height can be changed, in place of the stock drawing. The
 * constructor turns the dip sizes into pixels. updateTextPositions recomputes the indicator's
 * alpha from the scroll offset and asks for a redraw. onDraw then paints the indicator under the
 * current title and, when enabled, the full-width underline, both with one shared Paint.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A PagerTabStrip whose indicator under the current page's title can be made taller with
 * setTabIndicatorHeight. It draws the indicator (and the full underline) itself; it lives in this
 * package to reach the title views of PagerTitleStrip.
 */
public class PLPagerTabStrip extends PagerTabStrip {
	/** As PagerTabStrip: the indicator reaches this far past the title on each side. */
	private static final int TAB_PADDING_DIPS = 16;
	private static final int DEFAULT_INDICATOR_HEIGHT_DIPS = 3;
	private static final int FULL_UNDERLINE_HEIGHT_DIPS = 1;

	private final Paint paint = new Paint();
	private final int tabPadding;
	private final int fullUnderlineHeight;
	private int indicatorHeight;
	/** Fades the indicator while a page is dragged halfway. */
	private int tabAlpha = 0xFF;

	public PLPagerTabStrip(Context context) {
		this(context, null);
	}

	public PLPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 16 dips
		// gives 24 here, and 3 dips gives 4.5 + 0.5 = 5 below.
		tabPadding = (int) (TAB_PADDING_DIPS * density + 0.5f);
		fullUnderlineHeight = (int) (FULL_UNDERLINE_HEIGHT_DIPS * density + 0.5f);
		indicatorHeight = (int) (DEFAULT_INDICATOR_HEIGHT_DIPS * density + 0.5f);
	}

	/** The indicator's height in pixels. */
	public void setTabIndicatorHeight(int height) {
		// Takes pixels, not dips, and replaces the density-scaled default; invalidate redraws with
		// the new height.
		indicatorHeight = height;
		invalidate();
	}

	@Override
	void updateTextPositions(int position, float positionOffset, boolean force) {
		super.updateTextPositions(position, positionOffset, force);
		// Alpha is 0xFF when a page is settled (offset 0) and falls to 0 at offset 0.5. For
		// example, offset 0.25 gives |0.25 - 0.5| * 2 * 255 = 127.
		tabAlpha = (int) (Math.abs(positionOffset - 0.5f) * 2 * 0xFF);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int height = getHeight();
		// Only the RGB bits are kept so that an alpha can be OR-ed into the top byte: tabAlpha for
		// the indicator, full 0xFF for the underline.
		int color = getTabIndicatorColor() & 0xFFFFFF;

		paint.setColor(tabAlpha << 24 | color);
		// Spans the current title plus tabPadding on each side, and rises indicatorHeight pixels
		// from the bottom edge.
		canvas.drawRect(mCurrText.getLeft() - tabPadding, height - indicatorHeight, mCurrText.getRight() + tabPadding, height, paint);

		if (getDrawFullUnderline()) {
			paint.setColor(0xFF << 24 | color);
			canvas.drawRect(getPaddingLeft(), height - fullUnderlineHeight, getWidth() - getPaddingRight(), height, paint);
		}
	}
}
