/*
 * A LinearLayout that fills its background with feedbackColor while pressed, and clears it to
 * transparent on release or cancel. A release inside its bounds calls performClick. The color
 * comes from the first FeedbackShader attribute, as in FeedbackImageView and FeedbackTextView.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.bellevo.spacemultiaccounts.res.Styleables;

public class FeedbackLinearLayout extends LinearLayout {
    private int feedbackColor = 0x33000000;

    public FeedbackLinearLayout(Context context) {
        this(context, null);
    }

    public FeedbackLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                Styleables.FeedbackShader, defStyleAttr, 0);

        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    feedbackColor = a.getColor(attr, feedbackColor);
                    break;
                default:
                    break;
            }
        }

        a.recycle();
    }

    /**
     * Returning true for every action keeps the rest of the gesture coming here after ACTION_DOWN.
     * setBackgroundColor replaces any background set earlier, and after a press the background
     * stays transparent.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(feedbackColor);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel only removes the highlight; no click follows.
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
            case MotionEvent.ACTION_UP:
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // Clicks on UP only when the finger ended on the view.
                if (event.getX() >= 0 && event.getX() <= getWidth()
                        && event.getY() >= 0 && event.getY() <= getHeight()) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
