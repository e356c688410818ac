/*
 * Offers two ways to turn the quick switch off: for the package named by key_appclone_package_name
 * through PrefUtils.setQuickSwitchTarget, or for all apps through PrefUtils.setQuickSwitchEnabled.
 * Without a package name the per-app button is hidden, and only the all-apps choice and cancel
 * remain. Either switch-off choice shows a toast and finishes; cancel finishes without writing a
 * preference.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

/**
 * Turns the quick switch (the account selection window) off, for the app the selection window
 * names (key_appclone_package_name) or for all apps.
 */
public class NewSwitchSettingActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(NewSwitchSettingActivity.class);

    /**
     * Read once in onCreate; the per-app click handler uses it, and that handler is attached only
     * when it is non-empty.
     */
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_switch_setting);
        setTitle(R.string.screens_switch_title);

        mPackageName = getIntent().getStringExtra("key_appclone_package_name");
        LogUtils2.log(TAG, "from window: " + getIntent().getBooleanExtra("key_jump_from_window", false)
                + ", package: " + mPackageName);

        Button thisAppButton = (Button) findViewById(R.id.switch_off_this_app);
        // A missing or empty extra hides the per-app button, so its listener is never set and the
        // message keeps its layout text.
        if (TextUtils.isEmpty(mPackageName)) {
            thisAppButton.setVisibility(View.GONE);
        } else {
            String label = AppUtils.getAppLabel(mPackageName);
            ((TextView) findViewById(R.id.switch_message)).setText(getString(R.string.screens_switch_message_app, label));
            thisAppButton.setText(getString(R.string.screens_switch_off_app, label));
            thisAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button writes only the per-package setting; the all-apps switch is not
                    // touched here.
                    PrefUtils.setQuickSwitchTarget(mPackageName, false);
                    LogUtils2.log(TAG, "quick switch off for " + mPackageName);
                    done();
                }
            });
        }
        findViewById(R.id.switch_off_all_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.setQuickSwitchEnabled(false);
                LogUtils2.log(TAG, "quick switch off for all apps");
                done();
            }
        });
        findViewById(R.id.switch_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shared ending of both switch-off buttons; cancel bypasses it, so no toast appears then.
     */
    private void done() {
        Toast.makeText(this, R.string.screens_switch_done, Toast.LENGTH_SHORT).show();
        finish();
    }
}
