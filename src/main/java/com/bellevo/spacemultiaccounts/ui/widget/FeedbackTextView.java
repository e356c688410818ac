/*
 * A TextView that highlights its background with feedbackColor while pressed, and turns it
 * transparent on release or cancel. A release inside the view's bounds calls performClick.
 * feedbackColor is replaced by the first FeedbackShader attribute when one is present.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.res.Styleables;

public class FeedbackTextView extends TextView {
    private int feedbackColor = 0x33000000;

    public FeedbackTextView(Context context) {
        this(context, null);
    }

    public FeedbackTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * Every event is consumed, so the view receives the MOVE and UP that follow its DOWN. Any
     * background set earlier is replaced by the first press.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(feedbackColor);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A canceled gesture, such as one a scrolling parent takes over, only removes the
                // highlight.
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
            case MotionEvent.ACTION_UP:
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // The click fires on UP only when the finger ended on the view.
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
