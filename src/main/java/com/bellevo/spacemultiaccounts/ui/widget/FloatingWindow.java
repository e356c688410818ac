/*
 * Keeps one overlay view in the WindowManager and tracks whether it is attached in mShowing, which
 * is read and written only through show, hide and hideBySelf. show adds the container and takes
 * focus, so Back key events reach the container's dispatchKeyEvent. hide takes the window away
 * without telling anyone. The Back path goes through hideBySelf, which is the only place that
 * calls the OnHideListener, so a caller that uses hide() itself gets no onHide.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * An overlay window drawn over other apps through the WindowManager. It takes every touch, so the
 * app below cannot be used while it shows, as the app lock needs. It hides itself on Back, and
 * then tells its OnHideListener.
 */
public class FloatingWindow {
    private static final String TAG = LogUtils2.getTag(FloatingWindow.class);

    public interface OnHideListener {
        void onHide();
    }

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final FrameLayout mContainer;
    private OnHideListener mOnHideListener;
    private boolean mShowing;

    public FloatingWindow(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mContainer = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back is consumed on both DOWN and UP by returning true, so neither reaches
                // default handling, and the window hides only on UP, so one press hides it once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        hideBySelf();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // Without this, requestFocus in show would fail in touch mode and Back would never reach
        // this container.
        mContainer.setFocusableInTouchMode(true);

        mLayoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE is not allowed for apps from Android O on, so the newer overlay type is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.gravity = Gravity.CENTER;
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not FLAG_NOT_TOUCH_MODAL: the focusable window takes touches outside its content too.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Has effect only because FLAG_DIM_BEHIND is set: the screen behind is darkened by half.
        mLayoutParams.dimAmount = 0.5f;
        mLayoutParams.windowAnimations = R.style.DialogWindowStyle;
    }

    public void setView(View view) {
        mContainer.removeAllViews();
        mContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnHideListener(OnHideListener listener) {
        mOnHideListener = listener;
    }

    public void show() {
        // WindowManager.addView throws for a view already added, so a second show must not reach
        // it.
        if (mShowing) {
            return;
        }
        mWindowManager.addView(mContainer, mLayoutParams);
        mShowing = true;
        // Focus is requested after the view is attached, since an unattached view cannot take it.
        mContainer.requestFocus();
        LogUtils2.log(TAG, "shown");
    }

    public void hide() {
        // removeView throws for a view that is not attached, so hide before show is a no-op.
        if (!mShowing) {
            return;
        }
        mWindowManager.removeView(mContainer);
        mShowing = false;
        LogUtils2.log(TAG, "hidden");
    }

    /**
     * The window took itself away (Back).
     */
    private void hideBySelf() {
        if (!mShowing) {
            return;
        }
        // Hides first so the listener sees mShowing false and may call show again.
        hide();
        if (mOnHideListener != null) {
            mOnHideListener.onHide();
        }
    }
}
