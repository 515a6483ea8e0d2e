/*
 * Scroll view that tells optional listeners, set through setOnTopReachedListener and
 * setOnBottomReachedListener, when the scroll position lands exactly on the top or bottom edge.
 */
package com.belririx.pt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PLScrollView extends ScrollView {

	// Bottom reached callback interface
	public static interface onBottomReachedListener {
		public void onBottomReached();
	}
	
	// Top reached callback interface
	public static interface onTopReachedListener {
		public void onTopReached();
	}
	
	onBottomReachedListener bottom = null;
	onTopReachedListener top = null;
	
	boolean atBottom = false;
	boolean atTop = true;
	
	public PLScrollView(Context context) {
		super(context);
	}
	
	public PLScrollView(Context context, AttributeSet attr) {
		
		super(context, attr);	
	}
	
	public PLScrollView(Context context, AttributeSet attr, int defStyle) {
		
		super(context, attr, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	
		if(bottom != null) {
		
			// Calculate our bottom boundary
			int bottomBoundary = getChildAt(getChildCount() - 1).getBottom() - getHeight();
			if(bottomBoundary == t) {
				
				bottom.onBottomReached();
			}
		}
		
		if(top != null) {
						
			// The top listener fires each time the offset returns to exactly 0.
			if(t == 0) {
				
				top.onTopReached();
			}
		}
		
		super.onScrollChanged(l, t, oldl, oldt);
	}
		
	public void setOnBottomReachedListener(onBottomReachedListener b) {
		bottom = b;
	}
	
	public void setOnTopReachedListener(onTopReachedListener t) {
		top = t;
	}
}
