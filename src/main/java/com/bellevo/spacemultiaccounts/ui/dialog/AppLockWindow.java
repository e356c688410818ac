/*
 * Shows a floating lock screen over a protected app. A LockView handles unlocking, the header
 * shows the app's icon and a formatted title, and an overflow menu offers password recovery. The
 * constructor builds everything and starts the LockView. show and hide then resume or pause it,
 * toggling the shown flag that guards both. A successful unlock and the recovery path both hide
 * the window after a delay through AppLockManager, which reaches whichever lock window it holds
 * for the package.
 */
package com.bellevo.spacemultiaccounts.ui.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.application.CMApplication;
import com.bellevo.spacemultiaccounts.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.spacemultiaccounts.ui.view.LockView;
import com.bellevo.spacemultiaccounts.ui.widget.FeedbackImageView;
import com.bellevo.spacemultiaccounts.ui.widget.FloatingWindow;
import com.bellevo.spacemultiaccounts.ui.widget.PopupMenu;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.DensityUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.bellevo.spacemultiaccounts.utils.ResourceUtils;

public class AppLockWindow implements PopupMenu.PopupMenuListener {
    private LockView lockView = null;
    private String packageName = null;
    private boolean shown = false;
    private Handler handler;
    private FloatingWindow floatingWindow;
    private PopupMenu overflowMenu;
    private View rootView;

    public AppLockWindow(String packageName, Handler handler) {
        this.packageName = packageName;
        this.handler = handler;

        floatingWindow = new FloatingWindow(AppUtils.getContext());
        LayoutInflater inflater = LayoutInflater.from(AppUtils.getContext());
        rootView = inflater.inflate(R.layout.window_applock, null);
        floatingWindow.setView(rootView);
        // When the floating window reports it hid, pending state is cleared and hide() runs 500 ms
        // later. If the window is still marked shown, that call pauses the LockView and resets the
        // flag.
        floatingWindow.setOnHideListener(new FloatingWindow.OnHideListener() {
            @Override
            public void onHide() {
                AppUtils.clearPendingState();
                AppLockWindow.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 500);
            }
        });

        // On unlock the window stays up for 500 ms; then the manager's window for this package is
        // hidden if it is shown. The cancel and reset callbacks do nothing.
        lockView = new LockView(rootView, new LockView.LockViewListener() {
            @Override
            public void onUnlocked() {
                AppLockWindow.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppLockWindow w =
                                AppLockManager.getInstance().getLockWindow(AppLockWindow.this.packageName);
                        if (w != null && w.isShown())
                            w.hide();
                    }
                }, 500);
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onReset() {

            }
        });
        // start is called once, here. Later visibility changes go through resume in show and pause
        // in hide.
        lockView.start();

        setupToolbar();

        TextView appNameTv;
        appNameTv = (TextView) rootView.findViewById(R.id.window_applock_name);
        final String appName = AppUtils.getAppLabel(packageName);
        // With a null or empty label, the layout's own title text is left unchanged.
        if (!TextUtils.isEmpty(appName)) {
            String title = String.format(ResourceUtils.getString(R.string.applock_window_title),
                    appName);
            appNameTv.setText(title);
        }

        FeedbackImageView iconIv;
        iconIv = (FeedbackImageView) rootView.findViewById(R.id.window_applock_icon);
        // The icon is requested at 60 dp, converted to pixels for the current density.
        final Bitmap bitmap = IconUtils.getAppIcon(packageName,
                DensityUtils.dpToPx(CMApplication.getInstance(), 60.0F));
        iconIv.setImageBitmap(bitmap);
    }

    private void setupToolbar(){
        if (rootView == null) {
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(AppUtils.getContext());
        View customMenu = inflater.inflate(R.layout.menu_applock_toolbar, null);
        customMenu.measure(0, 0);
        overflowMenu = new PopupMenu((ViewGroup) customMenu);
        overflowMenu.setListener(this);

        // Unlike the shade window, the offsets here are fixed. x is the button width minus 3 dp
        // minus the measured menu width, which right-aligns the menu; y is -10 dp in pixels.
        final float offsetX = DensityUtils.dpToPx(AppUtils.getContext(), 3.0F);
        final float offsetY = DensityUtils.dpToPx(AppUtils.getContext(), -10.0F);
        final float width = customMenu.getMeasuredWidth();
        final View menuButton = rootView.findViewById(R.id.cmx_toolbar_applock_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overflowMenu.isShowing())
                    overflowMenu.dismiss();
                else
                    overflowMenu.show(menuButton,
                            (int) (menuButton.getWidth() - offsetX - width), (int) offsetY);
            }
        });
    }

    public void show() {
        if (!shown) {
            lockView.resume();

            floatingWindow.show();
            shown = true;
        }
    }

    public void hide() {
        // Runs only while shown and only once the menu and the window exist, so repeated or early
        // calls leave the LockView state unchanged.
        if (shown && overflowMenu != null && floatingWindow != null) {
            lockView.pause();

            overflowMenu.dismiss();
            floatingWindow.hide();
            shown = false;
        }
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void onMenuItemClick(View menuItem) {
        switch (menuItem.getId()) {
            case R.id.menu_forgot_password:
                Intent intent = null;
                // Without a security question no activity is started and the window stays.
                if (PrefUtils.isSafeQuestionSet()) {
                    intent = new Intent(AppUtils.getContext(), AppLockSafeQuestionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("key_jump_from_window", true);
                    intent.putExtra("key_appclone_package_name", packageName);
                    intent.putExtra("title", ResourceUtils.getString(R.string.al_change_security_question));
                    intent.putExtra("password_reset", true);
                }
                if (intent == null) {
                    break;
                }
                // The finally block schedules the 1000 ms hide even if startActivity throws. The
                // exception still propagates to the caller.
                try {
                    AppUtils.getContext().startActivity(intent);
                } finally {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppLockWindow w = AppLockManager.getInstance().getLockWindow(packageName);
                            if (w != null && w.isShown())
                                w.hide();
                        }
                    }, 1000);
                }
                break;
            default:
                break;
        }
    }

}
