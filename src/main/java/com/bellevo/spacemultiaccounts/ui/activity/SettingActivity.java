/*
 * Shows and edits the settings kept in PrefUtils. Three rows flip a boolean preference on tap, one
 * row opens a single-choice dialog for the kill-delay option, and one opens LanguageActivity. Each
 * change is written straight to PrefUtils, and then refresh() redraws all rows from the stored
 * values; refresh() also runs on each onResume. The notification-bar switch also broadcasts an
 * intent so the change takes effect at once.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.ui.widget.CustomItemLayout;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

/**
 * The settings the background service reads, one CustomItemLayout row each: quick switch,
 * account notification bar, app lock (check boxes), the kill-delay option (a choice), and the
 * language (LanguageActivity).
 */
public class SettingActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(SettingActivity.class);

    // the kill-delay options in the order of R.array.screens_kill_delay_options: -1 never, then
    // the options of AppUtils.getKillDelay
    private static final int[] KILL_DELAY_OPTIONS = {-1, 0, 1, 2, 3};

    private CustomItemLayout mQuickSwitchItem;
    private CustomItemLayout mNotifyBarItem;
    private CustomItemLayout mAppLockItem;
    private CustomItemLayout mKillDelayItem;
    private CustomItemLayout mLanguageItem;
    private AlertDialog mKillDelayDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.menu_Setting);

        mQuickSwitchItem = (CustomItemLayout) findViewById(R.id.setting_quick_switch);
        mNotifyBarItem = (CustomItemLayout) findViewById(R.id.setting_notify_bar);
        mAppLockItem = (CustomItemLayout) findViewById(R.id.setting_app_lock);
        mKillDelayItem = (CustomItemLayout) findViewById(R.id.setting_kill_delay);
        mLanguageItem = (CustomItemLayout) findViewById(R.id.setting_language);

        // each check-box row flips its preference
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves three rows, told apart by identity. Any view other than the
                // first two is taken as the app-lock row, so a new row sharing this listener needs
                // its own branch.
                if (v == mQuickSwitchItem) {
                    PrefUtils.setQuickSwitchEnabled(!PrefUtils.isQuickSwitchEnabled());
                } else if (v == mNotifyBarItem) {
                    // The broadcast is chosen from the value just written: turning the bar on
                    // sends RefreshAll, and turning it off sends ClearAll.
                    PrefUtils.setGlobalNotifyBarEnabled(!PrefUtils.isGlobalNotifyBarEnabled());
                    // the account notification manager clears or reposts the notifications
                    sendBroadcast(new Intent(PrefUtils.isGlobalNotifyBarEnabled()
                            ? "com.secondaccount.intent.action.RefreshAll" : "com.secondaccount.intent.action.ClearAll"));
                } else {
                    PrefUtils.setAppLockEnabled(!PrefUtils.isAppLockEnabled());
                }
                LogUtils2.log(TAG, "quick switch: " + PrefUtils.isQuickSwitchEnabled() + ", notification bar: "
                        + PrefUtils.isGlobalNotifyBarEnabled() + ", app lock: " + PrefUtils.isAppLockEnabled());
                // Redraws the check boxes from the stored values, so the row shows what was saved
                // rather than the box's own toggled state.
                refresh();
            }
        };
        mQuickSwitchItem.setOnClickListener(toggle);
        mNotifyBarItem.setOnClickListener(toggle);
        mAppLockItem.setOnClickListener(toggle);
        mKillDelayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKillDelayDialog();
            }
        });
        mLanguageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageActivity.launch(SettingActivity.this, false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the rows each time the screen comes back, for example from LanguageActivity, so
        // values changed while it was hidden are shown.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // A dialog still attached when the activity is destroyed would leak its window, so it is
        // closed first.
        if (mKillDelayDialog != null && mKillDelayDialog.isShowing()) {
            mKillDelayDialog.dismiss();
        }
        super.onDestroy();
    }

    /** Shows the stored values in the rows. */
    private void refresh() {
        setChecked(mQuickSwitchItem, PrefUtils.isQuickSwitchEnabled());
        setChecked(mNotifyBarItem, PrefUtils.isGlobalNotifyBarEnabled());
        setChecked(mAppLockItem, PrefUtils.isAppLockEnabled());
        String[] labels = getResources().getStringArray(R.array.screens_kill_delay_options);
        // The subtitle is the label at the same index as the stored option in KILL_DELAY_OPTIONS.
        // With stored option 2 that is index 3, the fourth label.
        mKillDelayItem.setSubtitle(labels[getKillDelayIndex()]);
    }

    private static void setChecked(CustomItemLayout item, boolean checked) {
        ((CheckBox) item.findViewById(R.id.my_item_check_status)).setChecked(checked);
    }

    private int getKillDelayIndex() {
        int option = PrefUtils.getKillDelayOption();
        for (int i = 0; i < KILL_DELAY_OPTIONS.length; i++) {
            if (KILL_DELAY_OPTIONS[i] == option) {
                return i;
            }
        }
        // A stored value not in the table falls back to index 0, the -1 option, so the subtitle
        // and the dialog still point at an existing label.
        return 0;
    }

    private void showKillDelayDialog() {
        // The dialog preselects the current option. The tapped position indexes both the label
        // array and KILL_DELAY_OPTIONS, so the two must keep the same order and length.
        mKillDelayDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.screens_setting_kill_delay)
                .setSingleChoiceItems(R.array.screens_kill_delay_options, getKillDelayIndex(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is a position, not a value: tapping the first label stores
                                // -1.
                                PrefUtils.setKillDelayOption(KILL_DELAY_OPTIONS[which]);
                                LogUtils2.log(TAG, "kill delay option: " + KILL_DELAY_OPTIONS[which]);
                                refresh();
                                dialog.dismiss();
                            }
                        })
                .create();
        mKillDelayDialog.show();
    }
}
