package com.bellevo.spacemultiaccounts.utils;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels and reads the screen size.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
