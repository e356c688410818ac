/*
 * Mirrors a ViewPager as a row of equal-width TextView tabs and draws a sliding indicator and an
 * optional badge dot over them. setViewPager requires an adapter already set on the pager; it
 * reads the page count, current item and badge index once, builds the tabs and registers
 * mPageListener. That listener copies the pager's position and offset into mCurrentPosition and
 * mCurrentOffset, restyles the tabs, invalidates so onDraw moves the indicator, and then forwards
 * each event to the delegate listener. Because the delegate is read at event time,
 * setOnPageChangeListener can be called before or after setViewPager.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.utils.DensityUtils;

/**
 * A row of tabs, one per page of a ViewPager: the page title with the icon the adapter gives
 * (TabIconProvider), a line under the selected tab and a badge dot on the tab the adapter names
 * until that tab is opened. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    /**
     * Optional: an adapter that does not implement it gets text-only tabs and no badge.
     */
    public interface TabIconProvider {
        int getPageIconResId(int position);

        /** The index of the tab that shows a badge until it is opened, or -1 for none. */
        int onShowTabBangeIndex();
    }

    /**
     * Shared by the selected tab's text and the indicator paint.
     */
    private static final int COLOR_SELECTED = Color.parseColor("#FF1E88E5");
    private static final int COLOR_NORMAL = Color.parseColor("#FF757575");

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegateListener;
    /**
     * Index of the tab the indicator starts from; onDraw uses it as a child index, so it must stay
     * below the tab count.
     */
    private int mCurrentPosition = 0;
    /**
     * Fraction in [0, 1) of the way from mCurrentPosition toward the next tab.
     */
    private float mCurrentOffset = 0f;
    private int mBadgeIndex = -1;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mIndicatorHeight;
    private final int mBadgeRadius;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; the indicator and badge are drawn there.
        setWillNotDraw(false);
        mIndicatorHeight = DensityUtils.dpToPx(getContext(), 3);
        mBadgeRadius = DensityUtils.dpToPx(getContext(), 4);
        mIndicatorPaint.setColor(COLOR_SELECTED);
        mBadgePaint.setColor(Color.parseColor("#FFE53935"));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            // Tabs are built from the adapter, so the pager must have its adapter before this
            // call.
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(mPageListener);
        mCurrentPosition = pager.getCurrentItem();
        mBadgeIndex = adapter instanceof TabIconProvider
                ? ((TabIconProvider) adapter).onShowTabBangeIndex() : -1;
        // Clears old tabs so a second call rebuilds the row instead of appending to it.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter);
        }
        updateTabStyles();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegateListener = listener;
    }

    private void addTab(final int position, PagerAdapter adapter) {
        TextView tab = new TextView(getContext());
        tab.setText(adapter.getPageTitle(position));
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padX = DensityUtils.dpToPx(getContext(), 8);
        int padY = DensityUtils.dpToPx(getContext(), 6);
        tab.setPadding(padX, padY, padX, padY);
        if (adapter instanceof TabIconProvider) {
            tab.setCompoundDrawablesWithIntrinsicBounds(
                    ((TabIconProvider) adapter).getPageIconResId(position), 0, 0, 0);
            tab.setCompoundDrawablePadding(DensityUtils.dpToPx(getContext(), 6));
        }
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(position);
            }
        });
        // Zero width with weight 1 gives every tab an equal share of the strip's width.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateTabStyles() {
        for (int i = 0; i < getChildCount(); i++) {
            // The cast holds because every child is created by addTab.
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(i == mCurrentPosition ? COLOR_SELECTED : COLOR_NORMAL);
            tab.setSelected(i == mCurrentPosition);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        View current = getChildAt(mCurrentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        // The indicator's edges are blended toward the next tab: position 1, offset 0.25, tab 1 at
        // 100–200 and tab 2 at 200–300 give left 0.75·100+0.25·200 = 125 and right 225.
        if (mCurrentOffset > 0f && mCurrentPosition < getChildCount() - 1) {
            View next = getChildAt(mCurrentPosition + 1);
            left = mCurrentOffset * next.getLeft() + (1f - mCurrentOffset) * left;
            right = mCurrentOffset * next.getRight() + (1f - mCurrentOffset) * right;
        }
        int height = getHeight();
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);

        if (mBadgeIndex >= 0 && mBadgeIndex < getChildCount()) {
            View badgeTab = getChildAt(mBadgeIndex);
            // The dot's centre sits three radii in from the tab's right and top edges; with a
            // radius of 4 dp that is 12 dp.
            canvas.drawCircle(badgeTab.getRight() - mBadgeRadius * 3,
                    badgeTab.getTop() + mBadgeRadius * 3, mBadgeRadius, mBadgePaint);
        }
    }

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // ViewPager reports the left page of the visible pair here, so while scrolling back
            // the position drops and the offset runs from near 1 toward 0.
            mCurrentPosition = position;
            mCurrentOffset = positionOffset;
            invalidate();
            if (mDelegateListener != null) {
                mDelegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
            mCurrentOffset = 0f;
            // Opening the badged tab clears the badge for good; only another setViewPager reads
            // the index again.
            if (position == mBadgeIndex) {
                mBadgeIndex = -1;
            }
            updateTabStyles();
            invalidate();
            if (mDelegateListener != null) {
                mDelegateListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once scrolling stops, the state is resynced with the pager so no leftover offset
            // leaves the indicator between tabs.
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                mCurrentPosition = mPager.getCurrentItem();
                mCurrentOffset = 0f;
                updateTabStyles();
                invalidate();
            }
            if (mDelegateListener != null) {
                mDelegateListener.onPageScrollStateChanged(state);
            }
        }
    };
}
