package com.bellevo.spacemultiaccounts.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * A device app as the grids show it: package name and label.
 */
public class PackageItem {
    public String mPkgName;
    public String mLabel;

    public PackageItem(Context context, PackageInfo info) {
        mPkgName = info.packageName;
        PackageManager pm = context.getPackageManager();
        mLabel = info.applicationInfo != null
                ? String.valueOf(pm.getApplicationLabel(info.applicationInfo)) : info.packageName;
    }
}
