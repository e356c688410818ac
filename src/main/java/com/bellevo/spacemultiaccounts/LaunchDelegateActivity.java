package com.bellevo.spacemultiaccounts;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * The target of a clone's home-screen shortcut (key_appclone_package_name): starts that clone and
 * finishes. A package the sandbox does not hold is refused.
 */
public class LaunchDelegateActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(LaunchDelegateActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkgName = getIntent().getStringExtra("key_appclone_package_name");
        if (!TextUtils.isEmpty(pkgName) && IconUtils.isInstalled(pkgName)) {
            LogUtils2.log(TAG, "shortcut launches clone of " + pkgName);
            IconUtils.launchApp(pkgName, null, true, 2);
        } else {
            LogUtils2.log(TAG, "shortcut for unknown clone " + pkgName);
            Toast.makeText(this, R.string.home_app_not_available, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
