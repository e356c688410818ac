/*
 * Shows a line of text in a window added straight through WindowManager at the bottom of the
 * screen, and removes it after a delay. show first dismisses any current toast, then inflates a
 * fresh view and posts dismissRunnable on the main-thread handler. dismiss cancels that pending
 * post and detaches the view, so each instance has at most one toast attached.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;

public class BottomToast {

    private final int layoutRes = R.layout.bottom_toast;
    private final int textId = R.id.bottom_toast_text;

    private Context context;
    private Handler handler;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private View toastView;

    public BottomToast(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Built on the main looper, so the delayed dismiss runs on the UI thread.
        this.handler = new Handler(context.getMainLooper());

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // TYPE_PHONE is a system overlay window type and needs the overlay permission. The flags
        // keep the toast from taking focus or touches while the screen stays on.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.gravity = Gravity.LEFT| Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    /**
     * Shows text at the bottom of the screen for durationMs, replacing a toast still showing.
     */
    public void show(CharSequence text, long durationMs) {
        dismiss();
        toastView = LayoutInflater.from(context).inflate(layoutRes, null);
        ((TextView) toastView.findViewById(textId)).setText(text);
        windowManager.addView(toastView, layoutParams);
        handler.postDelayed(dismissRunnable, durationMs);
    }

    public void dismiss(){
        handler.removeCallbacks(dismissRunnable);

        // A view that was never attached or is already removed is skipped, so removeView is not
        // called on it.
        if (toastView != null && toastView.getParent() != null) {
            windowManager.removeView(toastView);
        }

        toastView = null;
    }

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
}
