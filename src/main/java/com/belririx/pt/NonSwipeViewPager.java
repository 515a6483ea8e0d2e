/*
 * Blocks all user touch on a ViewPager by neither intercepting nor handling touch events. Pages
 * then change only through code such as setCurrentItem.
 */
package com.belririx.pt;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that the user can't swipe: the setup wizard moves between its pages only through its
 * buttons (setCurrentItem).
 */
public class NonSwipeViewPager extends ViewPager {

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting leaves touches to child views, so controls inside a page still
        // respond.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
