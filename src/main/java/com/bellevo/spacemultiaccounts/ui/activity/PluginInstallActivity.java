/*
 * Checks that the package named by key_appclone_package_name exists on the device and shows its
 * icon and an installing title. On a later turn of the main loop it installs the package into the
 * sandbox, unless it is already there. After that it updates the app's PrefUtils flags, broadcasts
 * ACTION_PLUGIN_INSTALLED to this app only, launches the clone, marks it launched and finishes.
 * Both failure paths show a toast and finish without writing preferences.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

/**
 * Clones a device app: installs it into the sandbox, marks it enabled (a private app also as
 * cloned), tells the home screen with "plugin_installed without_cancel" (data package://<pkg>),
 * starts the clone and finishes.
 */
public class PluginInstallActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(PluginInstallActivity.class);
    public static final String ACTION_PLUGIN_INSTALLED = "plugin_installed without_cancel";

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the UI
     * thread after onCreate returns.
     */
    private final Handler mHandler = new Handler();
    private String mPkgName;
    private boolean mPrivateApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPkgName = getIntent().getStringExtra("key_appclone_package_name");
        mPrivateApp = getIntent().getBooleanExtra("extra_private_app", false);
        // A null or empty name, or one the clone manager has no package info for, ends here before
        // any layout is set.
        if (TextUtils.isEmpty(mPkgName) || AppCloneManager.getInstance().getPackageInfo(mPkgName) == null) {
            LogUtils2.log(TAG, "no device app " + mPkgName + " to clone");
            Toast.makeText(this, R.string.home_app_not_available, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_plugin_install);
        ((ImageView) findViewById(R.id.img_install_icon)).setImageDrawable(AppUtils.getIcon(mPkgName));
        ((TextView) findViewById(R.id.txt_install_title)).setText(
                getString(R.string.home_installing_app, AppUtils.getAppLabel(mPkgName)));
        // the screen shows first, then the sandbox installs
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                installAndLaunch();
            }
        });
    }

    private void installAndLaunch() {
        // The activity may have been finished between the post and this run, for example by back;
        // nothing is installed then.
        if (isFinishing()) {
            return;
        }
        // install runs only when the package is not yet installed, and a false result from it
        // stops here.
        if (!IconUtils.isInstalled(mPkgName) && !IconUtils.install(mPkgName)) {
            LogUtils2.log(TAG, "sandbox could not install " + mPkgName);
            Toast.makeText(this, R.string.home_install_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        LogUtils2.log(TAG, "installed " + mPkgName + " private=" + mPrivateApp);
        PrefUtils.setAppEnabled(mPkgName, true);
        // For a package marked as removed, the pending flag is cleared as it is installed again.
        if (PrefUtils.isAppRemoved(mPkgName)) {
            PrefUtils.setAppPending(mPkgName, false);
        }
        if (mPrivateApp) {
            PrefUtils.setCloned(mPkgName, true);
        }

        // the home screen reads the package as the data uri's host
        Intent installed = new Intent(ACTION_PLUGIN_INSTALLED, Uri.parse("package://" + mPkgName));
        // Restricting the broadcast to this package means other apps do not receive it.
        installed.setPackage(getPackageName());
        sendBroadcast(installed);

        // The last argument is 1 for a private app and 0 otherwise, following extra_private_app.
        IconUtils.launchApp(mPkgName, null, true, mPrivateApp ? 1 : 0);
        PrefUtils.setLaunched(mPkgName, true);
        finish();
    }
}
