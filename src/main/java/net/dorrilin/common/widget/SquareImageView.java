/*
 * Lets ImageView measure itself normally, then replaces the result with a square built on one
 * measured side.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView kept square: as tall as it is wide with setUseWidth(true), else as wide as it is
 * tall.
 */
public class SquareImageView extends ImageView {
	private boolean useWidth;

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUseWidth(boolean useWidth) {
		this.useWidth = useWidth;
		// Triggers a new measure pass so that the switched side takes effect.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For example, a view measured 200 wide by 120 tall becomes 200 by 200 with useWidth and
		// 120 by 120 without.
		int side = useWidth ? getMeasuredWidth() : getMeasuredHeight();
		setMeasuredDimension(side, side);
	}
}
