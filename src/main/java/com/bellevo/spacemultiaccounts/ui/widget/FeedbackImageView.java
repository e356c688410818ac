/*
 * An ImageView that can tint its image, or its background when it has no image, with feedbackColor
 * and later clear that tint. AvatarView calls setColorFilter on press and resetFeedback on release
 * or cancel.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellevo.spacemultiaccounts.res.Styleables;

public class FeedbackImageView extends ImageView {
    /**
     * Replaced by the first FeedbackShader attribute when it is set.
     */
    private int feedbackColor = 0xFF888888;

    public FeedbackImageView(Context context) {
        this(context, null);
    }

    public FeedbackImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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

    public void setColorFilter() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            // MULTIPLY scales each channel of the drawable by the feedback color's matching
            // channel, so the drawable can only get darker.
            drawable.setColorFilter(feedbackColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void resetFeedback() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            // Clears any color filter on that drawable, whether this class set it or something
            // else did.
            drawable.clearColorFilter();
        }
    }
}
