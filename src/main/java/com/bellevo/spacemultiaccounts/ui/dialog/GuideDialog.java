/*
 * Shows a single overlay with one of four prompts, picked by "key_dialog_type" in the Bundle
 * passed to show(), about the app named by "call_in_app". createView wires the buttons of a shared
 * layout so that they act on the dialogType and targetPackage that bindData stores; either button,
 * or BACK, then dismisses the dialog. For the notification-listener prompt, the right button saves
 * the package under a preference key and starts a background thread that polls for the access.
 * Once access is granted, handlePendingGuide updates that app's icon and clears the key.
 * Statistics events record each prompt shown and each button chosen.
 */
package com.bellevo.spacemultiaccounts.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jack.common.statistics.StatsReporter;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.SystemHelper;
import com.bellevo.spacemultiaccounts.monitor.AccountInfo;
import com.bellevo.spacemultiaccounts.service.SecondaryAccountService;
import com.bellevo.spacemultiaccounts.ui.activity.PluginInstallActivity;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.DensityUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

import java.util.HashMap;
import java.util.List;

public class GuideDialog extends BaseDialog {
    private static final String TAG = LogUtils2.getTag(GuideDialog.class);
    /**
     * Created lazily with the context from AppUtils and SystemHelper's handler; getInstance is
     * synchronized, so only one instance is ever built.
     */
    private static GuideDialog sInstance = null;
    private TextView titleView;
    private TextView messageView;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView iconView;
    /**
     * The last poll thread started, kept so that a later tap can interrupt it.
     */
    private PermissionPollThread pollThread;
    /**
     * Kept between shows: if show() is given a null Bundle, the previous package and type stay in
     * place.
     */
    private String        targetPackage;
    /**
     * Stays 0 until bindData reads a Bundle; 0 matches no type, so both buttons then just dismiss.
     */
    private int dialogType         = 0;
    private static final int DIALOG_REMIND_TO_USE       = 1;
    private static final int DIALOG_REMIND_TO_START_SERVICE   = 2;
    private static final int DIALOG_REMIND_TO_START_ACCESSIBILITY_SERVICE = 3;
    private static final int DIALOG_REMIND_TO_ENABLE_NOTI_LISTENER_PERMISSION = 4;

    public static synchronized GuideDialog getInstance() {
        if (sInstance == null) {
            sInstance = new GuideDialog(AppUtils.getContext(), SystemHelper.getHandler());
        }
        return sInstance;
    }

    private GuideDialog(Context context, Handler workHandler) {
        super(context, workHandler);
    }

    @Override
    protected void createView() {
        // Inflating with a null root drops the layout's root params; the window's size and
        // placement come from the LayoutParams set in BaseDialog.
        dialogView = LayoutInflater.from(context).inflate(R.layout.common_dialog, null);
        titleView = (TextView) dialogView.findViewById(R.id.common_dialog_title);
        messageView = (TextView) dialogView.findViewById(R.id.common_dialog_content);
        leftButton = (TextView) dialogView.findViewById(R.id.common_dialog_left_button);
        rightButton = (TextView) dialogView.findViewById(R.id.common_dialog_right_button);
        iconView = (ImageView) dialogView.findViewById(R.id.app_icon_on_dialog);

        // popups dialog can be canceled when clicking on the left button
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 reports action "2", types 2 and 3 turn the guide preference off, type 4
                // reports action "3", and any other value only dismisses.
                if (dialogType == DIALOG_REMIND_TO_USE) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("action", "2");
                    map.put("suggest_app", targetPackage);
                    StatsReporter.reportEvent("multiapplock_clone_suggest", map);
                } else if (dialogType == DIALOG_REMIND_TO_START_SERVICE) {
                    PrefUtils.setShowGuide(false);
                } else if (dialogType == DIALOG_REMIND_TO_START_ACCESSIBILITY_SERVICE) {
                    PrefUtils.setShowGuide(false);
                } else if (dialogType == DIALOG_REMIND_TO_ENABLE_NOTI_LISTENER_PERMISSION) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("source", "1");
                    map.put("action", "3");
                    StatsReporter.reportEvent("multiapplock_pop_info", map);
                }
                dismiss();
            }
        });

        // popups dialog can be canceled when clicking on the right button
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 1, a local broadcast, a service start and an activity launch all carry
                // the same package. NEW_TASK lets the activity start even when the context is not
                // an Activity.
                if (dialogType == DIALOG_REMIND_TO_USE) {
                    Intent sharedPrefIntent = new Intent("broadcast_app_enabled");
                    sharedPrefIntent.putExtra("key_appclone_package_name", targetPackage);
                    LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(sharedPrefIntent);

                    Intent serviceIntent = new Intent(context, SecondaryAccountService.class);
                    serviceIntent.putExtra("add_app_monitor_target", targetPackage);
                    context.startService(serviceIntent);

                    Intent activityIntent = new Intent(context, PluginInstallActivity.class);
                    activityIntent.putExtra("key_appclone_package_name", targetPackage);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                    LogUtils2.log(TAG, "dialog: guide user to use MultiAccount for " + targetPackage);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("action", "3");
                    map.put("suggest_app", targetPackage);
                    StatsReporter.reportEvent("multiapplock_clone_suggest", map);
                } else if (dialogType == DIALOG_REMIND_TO_START_SERVICE) {
                    SystemHelper.openPermissionSettings(context);
                    PrefUtils.putString("key_app_guide_quick_switch", targetPackage);
                } else if (dialogType == DIALOG_REMIND_TO_START_ACCESSIBILITY_SERVICE) {
                    SystemHelper.openPermissionSettings(context);
                } else if (dialogType == DIALOG_REMIND_TO_ENABLE_NOTI_LISTENER_PERMISSION) {
                    // The package is saved before the settings screen opens, so the poll thread's
                    // handlePendingGuide finds it once access is granted.
                    PrefUtils.putString("key_app_guide_noti_listener_access", targetPackage);
                    SystemHelper.openNotificationListenerSettings(context);
                    // Each tap starts its own thread and stops the one an earlier tap started.
                    if (pollThread != null) {
                        pollThread.interrupt();
                    }
                    pollThread = new PermissionPollThread();
                    pollThread.start();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("source", "1");
                    map.put("action", "2");
                    StatsReporter.reportEvent("multiapplock_pop_info", map);
                }
                dismiss();
            }
        });

        // popups dialog can be canceled when press BACK
        dialogView.setFocusableInTouchMode(true);
        dialogView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handle BACK only
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Every key event is consumed while the view has focus, but only BACK dismisses.
                // BACK down and BACK up each post a dismiss; the second finds showing already
                // false and does nothing.
                return true;
            }
        });
    }

    @Override
    protected void destroyView() {
        // Runs from hideView after the view has been removed. It drops the listeners and every
        // view reference, so the next show inflates a fresh layout.
        dialogView.setOnKeyListener(null);
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);

        titleView = null;
        messageView = null;
        leftButton = null;
        rightButton = null;
        iconView = null;
        dialogView = null;
    }

    @Override
    protected void bindData(Bundle bundle) {
        if (bundle != null) {
            // getInt returns 0 when the key is missing; 0 matches no branch below, so no text is
            // set, but the icon still is.
            dialogType = bundle.getInt("key_dialog_type");
            targetPackage = bundle.getString("call_in_app");
            LogUtils2.log(TAG, "call in app name: "+ targetPackage + ", label: " + AppUtils.getAppLabel(targetPackage));
            if (dialogType == DIALOG_REMIND_TO_ENABLE_NOTI_LISTENER_PERMISSION) {
                try {
                    // Blocks the handler thread for 1500 ms before the views are filled. The
                    // window is added only after bindData returns, so this prompt appears about
                    // 1.5 s after show() is posted, and other work posted to that handler waits
                    // meanwhile.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // With a null package nothing is bound, and the layout's own texts and icon show.
            if (targetPackage != null) {
                String title;
                String message;
                if (dialogType == DIALOG_REMIND_TO_USE) {
                    final String name = AppUtils.getAppLabel(targetPackage);
                    title = String.format(context.getResources().getString(R.string.common_dialog_text_title), name);
                    titleView.setText(title);
                    message = String.format(context.getResources().getString(R.string.common_dialog_text_content), name);
                    messageView.setText(message);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("action", "1");
                    map.put("suggest_app", targetPackage);
                    StatsReporter.reportEvent("multiapplock_clone_suggest", map);
                } else if (dialogType == DIALOG_REMIND_TO_START_SERVICE) {
                    title = context.getResources().getString(R.string.alarm_dialog_switch_text_title);
                    message = context.getResources().getString(R.string.alarm_dialog_switch_text_content);
                    titleView.setText(title);
                    messageView.setText(message);
                    PrefUtils.recordGuideShown();
                } else if (dialogType == DIALOG_REMIND_TO_START_ACCESSIBILITY_SERVICE) {
                    title = context.getResources().getString(R.string.alarm_dialog_enable_permission_text_title);
                    message = context.getResources().getString(R.string.alarm_dialog_switch_text_content);
                    titleView.setText(title);
                    messageView.setText(message);
                    PrefUtils.recordGuideShown();
                } else if (dialogType == DIALOG_REMIND_TO_ENABLE_NOTI_LISTENER_PERMISSION) {
                    String name = AppUtils.getAppLabel(targetPackage);
                    message = String.format(context.getResources().getString(R.string.alarm_dialog_notification_listene_text_content), name);
                    messageView.setText(message);
                    title = context.getResources().getString(R.string.alarm_dialog_enable_notification_listener_permission_text_title);
                    String rightButtonText = context.getResources().getString(R.string.alarm_dialog_right_button);
                    String leftButtonText = context.getResources().getString(R.string.alarm_dialog_letf_button);
                    titleView.setText(title);
                    leftButton.setText(leftButtonText);
                    rightButton.setText(rightButtonText);
                    PrefUtils.recordNotificationListenerGuideShown();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("source", "1");
                    map.put("action", "1");
                    StatsReporter.reportEvent("multiapplock_pop_info", map);
                }
                // Inside the null check only an empty string takes this branch. Otherwise the icon
                // is fetched at 70 dp in pixels, for example 210 px at a density of 3.
                if (TextUtils.isEmpty(targetPackage)) {
                    iconView.setImageResource(R.drawable.info);
                } else {

                    iconView.setImageBitmap(IconUtils
                            .getAppIcon(targetPackage, DensityUtils.dpToPx(AppUtils.getContext(), 70)));
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged() {
        if (isShowing()) {
            LogUtils2.log(TAG, "is showing");
        } else {
            LogUtils2.log(TAG, "is dismissed");
        }
    }

    // Polls once a second, for up to 30 seconds, until notification listener access is granted
    private static class PermissionPollThread extends Thread {
        /**
         * Read only inside run(); nothing outside the thread uses it.
         */
        private boolean granted = false;
        @Override
        public void run() {
            try {
                // The first check happens at once and each later check after a 1000 ms sleep, so
                // access is checked at most 30 times over about 30 s. An interrupt during sleep
                // throws and ends the thread quietly.
                for (int i = 0; i < 30; i++) {
                    granted = AppUtils.isNotificationListenerEnabled();
                    // Checked after the query, so a thread replaced by a newer tap stops before it
                    // acts on the result. interrupted() also clears the flag.
                    if (interrupted()) return;
                    if (granted) {
                        handlePendingGuide();
                        // The component state change is posted to the main looper, so it runs on
                        // the main thread and not on this poll thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                               AppUtils.refreshComponentState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                            }
                        });
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("permission_type", "1");
                        map.put("source", "1");
                        StatsReporter.reportEvent("multiapplock_permission_info", map);

                        // A grant is acted on once; the loop stops so that the icon update and the
                        // report do not repeat.
                        break;
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Returns the last account in list order whose type is 2, or null when none matches, including
     * when the list is empty.
     */
    private static AccountInfo findLatestAccount(String packageName) {
        AccountInfo latestAccount = null;
        List<AccountInfo> accountInfos = AccountUtils.getAccounts(packageName);
        for (AccountInfo accountInfo : accountInfos) {
            if (accountInfo.getType() == 2) {
                latestAccount = accountInfo;
            }
        }

        return latestAccount;
    }

    /**
     * An empty string means nothing is pending. The key is cleared after the icon update, so a
     * later grant does not update the same app again. oldIconFile is null when no matching account
     * exists.
     */
    private static void handlePendingGuide() {
        String pendingPackage = PrefUtils.getString("key_app_guide_noti_listener_access", "");
        if (!pendingPackage.equals("")) {
            AccountInfo latestAccount = findLatestAccount(pendingPackage);
            String oldIconFile = latestAccount == null ? null : latestAccount.getIconFile();
            IconUtils.updateIcon(pendingPackage, oldIconFile, true, 1);
            PrefUtils.putString("key_app_guide_noti_listener_access", "");
        }
    }
}
