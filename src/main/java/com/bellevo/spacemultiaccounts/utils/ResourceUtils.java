package com.bellevo.spacemultiaccounts.utils;

/**
 * Reads the app's resources through the app context, for code that holds no Context.
 */
public class ResourceUtils {

    public static String getString(int resId) {
        return AppUtils.getContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return AppUtils.getContext().getString(resId, formatArgs);
    }
}
