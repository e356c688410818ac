package com.bellevo.spacemultiaccounts.ui.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.jack.common.statistics.StatsReporter;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.SystemHelper;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import java.util.HashMap;

public class RateDialog extends BaseDialog {
    private static final String TAG = LogUtils2.getTag(RateDialog.class);
    private static RateDialog sInstance = null;

    public static synchronized RateDialog getInstance() {
        if (sInstance == null) {
            sInstance = new RateDialog(AppUtils.getContext(), SystemHelper.getHandler());
        }
        return sInstance;
    }

    private RateDialog(Context context, Handler workHandler) {
        super(context, workHandler);
    }

    @Override
    protected void createView() {
        // bindData is not overridden, so the Bundle passed to show() is ignored.
        dialogView = LayoutInflater.from(context).inflate(R.layout.five_star_remind_layout, null);
        dialogView.findViewById(R.id.common_dialog_left_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss() only posts to the handler, so the event is reported before the
                        // view is actually removed.
                        dismiss();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("action", "2");
                        StatsReporter.reportEvent("multiapplock_rate", map);
                    }
                });

        dialogView.findViewById(R.id.common_dialog_right_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The rated flag is set before any attempt to open the store.
                        PrefUtils.setRated(true);
                        openAppStore();
                        dismiss();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("action", "3");
                        StatsReporter.reportEvent("multiapplock_rate", map);
                    }
                });

        dialogView.setFocusableInTouchMode(true);
        dialogView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Consumes every key while focused; only BACK dismisses, and a second BACK event
                // finds the dialog already hidden.
                return true;
            }
        });

        // Reported from createView, which runs only when show() finds the dialog hidden, so
        // repeated show calls while it is visible add no events.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", "1");
        StatsReporter.reportEvent("multiapplock_rate", map);
    }

    @Override
    protected void destroyView() {
        // No button fields are kept, so the buttons are found again by id; this must happen before
        // dialogView is set to null.
        dialogView.setOnKeyListener(null);
        dialogView.findViewById(R.id.common_dialog_left_button)
                .setOnClickListener(null);
        dialogView.findViewById(R.id.common_dialog_right_button)
                .setOnClickListener(null);
        dialogView = null;
    }

    @Override
    protected void onVisibilityChanged() {
        if (isShowing()) {
            LogUtils2.log(TAG, "is showing");
        } else {
            LogUtils2.log(TAG, "is dismissed");
        }
    }

    /**
     * 尝试直接打开 Google play，如果没有安装 Google play 则打开浏览器
     */
    public void openAppStore() {
        final String myAppPackage = AppUtils.getContext().getPackageName();

        // getLaunchIntentForPackage returns null when the store app is missing or has no launcher
        // entry, which leads straight to the web fallback.
        Intent targetIntent = AppUtils.getContext().getPackageManager().getLaunchIntentForPackage(
                "com.android.vending");
        boolean needOpenByGoogleWeb = true;

        if (targetIntent != null) {
            try {
                // The component is replaced with the store's URL handler activity, and the market
                // link is set as data. Any exception from these steps or from startActivity, such
                // as no matching activity, sends the user to the web page instead.
                targetIntent.setComponent(new ComponentName("com.android.vending",
                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                targetIntent.setData(Uri.parse("market://details?id=" + myAppPackage));
                targetIntent.putExtra("cmsh_cmx_extra_instance", true);
                AppUtils.getContext().startActivity(targetIntent);
                needOpenByGoogleWeb = false;
            } catch (Exception e) {
                needOpenByGoogleWeb = true;
            }
        }

        if (needOpenByGoogleWeb) {
            openWebStore(myAppPackage);
        }
    }

    /**
     * Opens the http details page for the same package with ACTION_VIEW. NEW_TASK is set because
     * the activity is started from AppUtils' context, and the same extra is added as on the
     * store-app path.
     */
    private void openWebStore(String myAppPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id="
                        + myAppPackage));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cmsh_cmx_extra_instance", true);
        AppUtils.getContext().startActivity(intent);
    }
}
