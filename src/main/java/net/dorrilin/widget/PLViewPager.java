/*
 * Both touch entry points return false while paging is off. The pager then neither takes a drag
 * from its pages nor scrolls in response to one.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off with setPagingEnabled(false); setCurrentItem still
 * changes the page.
 */
public class PLViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public PLViewPager(Context context) {
		super(context);
	}

	public PLViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The flag is read on each touch event, so a change applies from the next event on.
	 */
	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here leaves the gesture with the page's own views, so they stay tappable
		// and scrollable.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
