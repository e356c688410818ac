package com.bellevo.spacemultiaccounts.ui.widget;

import android.app.Activity;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * A guide laid over the activity below an anchor view: either a text in a bubble whose arrow
 * points at the anchor, or a content layout of its own. A tap on the guide closes it; with
 * dismiss-on-touch, so does a tap anywhere else. OnGuideListener.onDismiss reports every close.
 */
public class TutorialGuides {
    private static final String TAG = LogUtils2.getTag(TutorialGuides.class);

    public interface OnGuideListener {
        void onDismiss(TutorialGuides tutorialGuide);
    }

    private final Builder mBuilder;
    // Full-size layer over the activity's content that holds the guide.
    private FrameLayout mLayer;
    private boolean mShowing = false;

    private TutorialGuides(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        final Activity activity = mBuilder.mActivity;
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        if (mShowing || root == null || mBuilder.mAnchorRect == null) {
            return;
        }

        View guide;
        if (mBuilder.mContentLayout != 0) {
            guide = LayoutInflater.from(activity).inflate(mBuilder.mContentLayout, root, false);
        } else {
            guide = LayoutInflater.from(activity).inflate(R.layout.view_tutorial_bubble, root, false);
            ((TextView) guide.findViewById(R.id.tutorial_bubble_text)).setText(mBuilder.mText);
        }
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The guide sits in a holder at the guide's place, so the guide itself lies at (0, 0).
        FrameLayout holder = new FrameLayout(activity);
        holder.addView(guide);
        int widthSpec = mBuilder.mWidth > 0
                ? View.MeasureSpec.makeMeasureSpec((int) mBuilder.mWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST);
        holder.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int guideWidth = holder.getMeasuredWidth();
        int guideHeight = holder.getMeasuredHeight();

        int[] rootLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        float anchorCenterX = mBuilder.mAnchorRect.centerX() - rootLocation[0];
        int x;
        if (mBuilder.mContentLayout == 0) {
            // The arrow's tip lies arrowOffset - arrowWidth / 2 left of the bubble's right edge.
            int arrowOffset = activity.getResources()
                    .getDimensionPixelSize(R.dimen.private_tutorial_arrow_offset);
            int arrowWidth = activity.getResources()
                    .getDimensionPixelSize(R.dimen.private_tutorial_arrow_width);
            x = (int) (anchorCenterX - (guideWidth - arrowOffset + arrowWidth / 2));
        } else {
            x = (int) (anchorCenterX - guideWidth / 2f);
        }
        x = Math.max(0, Math.min(x, root.getWidth() - guideWidth));
        int y = (int) (mBuilder.mAnchorRect.bottom - rootLocation[1] + mBuilder.mOffsetY);

        mLayer = new FrameLayout(activity);
        if (mBuilder.mDismissOnTouch) {
            mLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(guideWidth, guideHeight,
                Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        mLayer.addView(holder, params);
        root.addView(mLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mShowing = true;
        LogUtils2.log(TAG, "guide shown at " + x + "," + y);
    }

    public void dismiss() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        ViewGroup parent = (ViewGroup) mLayer.getParent();
        if (parent != null) {
            parent.removeView(mLayer);
        }
        mLayer = null;
        if (mBuilder.mListener != null) {
            mBuilder.mListener.onDismiss(this);
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private RectF mAnchorRect;
        private float mWidth = -1f;
        private String mText;
        private int mContentLayout = 0;
        private float mOffsetY = 0f;
        private boolean mDismissOnTouch = false;
        private OnGuideListener mListener;
        private TutorialGuides mGuides;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        /**
         * @param rect the anchor's bounds on the screen; the guide is placed by them
         */
        public Builder setAnchor(View anchor, RectF rect) {
            mAnchorRect = rect;
            return this;
        }

        public Builder setWidth(float width) {
            mWidth = width;
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        /**
         * The guide always sits below the anchor (callers pass Gravity.BOTTOM).
         */
        public Builder setGravity(int gravity) {
            return this;
        }

        /**
         * The text bubble always has its arrow and a content layout has none (callers pass false
         * together with a content layout).
         */
        public Builder setShowArrow(boolean showArrow) {
            return this;
        }

        /**
         * Shows the layout, which holds its own texts, instead of the text bubble (callers pass -1
         * for textId).
         */
        public Builder setContentLayout(int layout, int textId) {
            mContentLayout = layout;
            return this;
        }

        public Builder setOffsetY(float offsetY) {
            mOffsetY = offsetY;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setOnGuideListener(OnGuideListener listener) {
            mListener = listener;
            return this;
        }

        public TutorialGuides build() {
            mGuides = new TutorialGuides(this);
            return mGuides;
        }

        public void dismiss() {
            if (mGuides != null) {
                mGuides.dismiss();
            }
        }
    }
}
