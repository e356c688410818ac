/*
 * A ViewPager that calls OnSwipeOutListener.onSwipeOut when the user drags left on the last page,
 * while still passing every touch to ViewPager for normal paging.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 监听ViewPager右滑动事件
 */
public class CustomViewPager extends ViewPager {

    OnSwipeOutListener mListener;
    float mStartDragX;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int currentItem = getCurrentItem();
        // An adapter must be set before touches arrive, since the last page index comes from its
        // count.
        int lastItem = getAdapter().getCount() - 1;
        if (currentItem == lastItem) {
            final int action = ev.getAction();
            final float x = ev.getX();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartDragX = x;
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // Distance runs from the DOWN on the last page. Down at x 500 and up at x 420
                    // gives -80, a leftward drag, so the listener, which must be set by then, is
                    // called.
                    final float xDiff = x - mStartDragX;
                    if (xDiff < 0) {
                        mListener.onSwipeOut();
                    } else {
                        mStartDragX = 0;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
            }
        } else {
            // A press begun on an earlier page therefore measures from 0 at release, and fires
            // only if x is negative.
            mStartDragX = 0;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnSwipeOutListener {
        public void onSwipeOut();
    }
}
