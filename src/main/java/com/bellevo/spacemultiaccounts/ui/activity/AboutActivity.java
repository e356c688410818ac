/*
 * Fills the about screen with the app label from the package manager and a version line built from
 * the installed package's versionName and versionCode.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * Shows the app's name and the version of the installed package.
 */
public class AboutActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(AboutActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.menu_about);

        TextView nameView = (TextView) findViewById(R.id.about_app_name);
        nameView.setText(getApplicationInfo().loadLabel(getPackageManager()));

        TextView versionView = (TextView) findViewById(R.id.about_version);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The format string gets the version name first and the version code second, for
            // example "1.2" and 12.
            versionView.setText(getString(R.string.screens_about_version, info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version line keeps its layout text and only a log entry is
            // written.
            LogUtils2.log(TAG, "own package not found: " + e);
        }
    }
}
