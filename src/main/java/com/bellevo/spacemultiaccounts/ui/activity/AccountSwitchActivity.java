package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.SystemHelper;
import com.bellevo.spacemultiaccounts.monitor.AccountInfo;
import com.bellevo.spacemultiaccounts.ui.dialog.AccountSelectionManager;
import com.bellevo.spacemultiaccounts.ui.dialog.AccountShadeWindow;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * Opened from an app's account notification (app_name, ClickAccountIcon, account_name):
 * 0 starts the app as its major account, 1 as its minor account, -1 (the bar) shows the account
 * selection window. Shows nothing itself and finishes.
 */
public class AccountSwitchActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(AccountSwitchActivity.class);

    // the source passed on to IconUtils.switchAccount: the notification
    private static final int SOURCE_NOTIFICATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("app_name");
        int click = getIntent().getIntExtra("ClickAccountIcon", -1);
        String accountName = getIntent().getStringExtra("account_name");
        LogUtils2.log(TAG, "notification click " + click + " for " + packageName + ", account: " + accountName);

        if (!TextUtils.isEmpty(packageName)) {
            if (click == 0 || click == 1) {
                IconUtils.switchAccount(packageName, findAccountId(packageName, accountName), click == 1, SOURCE_NOTIFICATION);
            } else {
                showSelection(packageName);
            }
        }
        finish();
    }

    /** The id of the package's recorded account with that name, or null. */
    private String findAccountId(String packageName, String accountName) {
        for (AccountInfo info : AccountUtils.getAccounts(packageName)) {
            if (TextUtils.equals(info.getAccountName(), accountName)) {
                return info.getAccountId();
            }
        }
        return null;
    }

    /** Shows the package's selection window, reusing the cached one as the service does. */
    private void showSelection(String packageName) {
        AccountSelectionManager manager = AccountSelectionManager.getInstance();
        AccountShadeWindow window = manager.getShadeWindow(packageName);
        if (window == null) {
            window = new AccountShadeWindow(packageName, SystemHelper.getHandler());
            manager.put(packageName, window);
        }
        window.bindAccounts();
        window.show();
    }
}
