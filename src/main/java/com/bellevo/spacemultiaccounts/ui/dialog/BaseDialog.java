/*
 * Shows a floating dialog by adding a view straight to the WindowManager rather than through an
 * Activity. The constructor builds one LayoutParams that every show reuses. show() and dismiss()
 * post their work to the handler passed in, so creating, binding, adding and removing the view all
 * run on that handler's thread in the order they were posted. The showing flag keeps the view from
 * being added or removed twice. Subclasses must set dialogView in createView; bindData fills it
 * from the Bundle, destroyView releases it after removal, and onVisibilityChanged runs after each
 * flip of the flag.
 */
package com.bellevo.spacemultiaccounts.ui.dialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

public abstract class BaseDialog {
    protected WindowManager              windowManager = null;
    protected WindowManager.LayoutParams layoutParams  = null;
    protected View                       dialogView    = null;
    protected Context                    context       = null;
    protected Handler                    handler       = null;

    /**
     * True from a successful addView until removeView; it is written only inside runnables posted
     * to the handler.
     */
    private boolean showing = false;

    public BaseDialog(Context context, Handler workHandler) {
        this.context = context;
        this.handler = workHandler;
        layoutParams = new WindowManager.LayoutParams();

        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Above SDK 22 the window is always TYPE_TOAST; on SDK 19 to 22 it is TYPE_TOAST unless
        // AppUtils.shouldUsePhoneWindow() says otherwise; below 19 it is TYPE_PHONE. For example,
        // SDK 21 with shouldUsePhoneWindow() false gives TYPE_TOAST, and SDK 18 gives TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !AppUtils.shouldUsePhoneWindow()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        // FLAG_DIM_BEHIND works with dimAmount below: 0.7 darkens whatever lies behind the dialog
        // by 70%.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // center in screen
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.7f;
        layoutParams.windowAnimations = R.style.DialogWindowStyle;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    protected void createView() {

    }

    protected void destroyView() {

    }

    protected void bindData(Bundle argument) {

    }

    protected void onVisibilityChanged() {

    }

    /**
     * The view is removed before destroyView runs, so a subclass can still reach dialogView there
     * and may null it. Returns false, doing nothing, when the dialog is not showing.
     */
    private boolean hideView() {
        if (showing) {
            windowManager.removeView(dialogView);
            destroyView();
            showing = false;
            onVisibilityChanged();
            return true;
        }
        return false;
    }

    /**
     * Depends on createView having set dialogView; if it is still null, nothing is added and
     * showing stays false.
     */
    private boolean showView() {
        if (!showing && dialogView != null) {
            windowManager.addView(dialogView, layoutParams);
            showing = true;
            onVisibilityChanged();
            return true;
        }
        return false;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * A request that arrives while the dialog is already showing is dropped, bundle and all. Any
     * exception from create, bind or add is printed and swallowed; if addView throws, showing
     * stays false and the next show inflates a new view.
     */
    public void show(final Bundle bundle) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!showing && windowManager != null && layoutParams != null) {
                    try {
                        createView();
                        bindData(bundle);
                        showView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The showing check runs when the runnable executes, so a dismiss posted right after a show
     * sees that show's result.
     */
    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showing) {
                    if (dialogView != null && windowManager != null) {
                        try {
                            hideView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
