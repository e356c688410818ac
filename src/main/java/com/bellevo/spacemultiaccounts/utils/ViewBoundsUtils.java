/*
 * Gives a view's rectangle in screen pixels: its on-screen top-left corner plus its current width
 * and height, which are zero before layout.
 */
package com.bellevo.spacemultiaccounts.utils;

import android.graphics.RectF;
import android.view.View;

/**
 * Where a view is on the screen.
 */
public class ViewBoundsUtils {

    public static RectF getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
