package com.bellevo.spacemultiaccounts.res;

import com.bellevo.spacemultiaccounts.R;

/**
 * The attribute sets of the custom views (res/values/attrs.xml), each in the order of the view's
 * index switch, which is also the ascending id order obtainStyledAttributes needs.
 */
public final class Styleables {
    private Styleables() {
    }

    public static final int[] ArrowRectangleView = {
            R.attr.arrowWidth, R.attr.arrowHeight, R.attr.arrowOffset, R.attr.arrowCornerRadius,
            R.attr.arrowBackgroundColor, R.attr.arrowShadowColor, R.attr.arrowShadowRadius
    };

    public static final int[] AvatarView = {
            R.attr.nameColor
    };

    public static final int[] CustomMyItemLayout = {
            R.attr.itemTitle, R.attr.itemSubtitle, R.attr.showSubtitle, R.attr.showStatus,
            R.attr.showRadio, R.attr.showCheck
    };

    public static final int[] FeedbackShader = {
            R.attr.feedbackColor
    };
}
