/*
 * Provides one app-wide alarm dialog. Its right button or the Back key dismisses it, and
 * visibility changes are only logged. The three overrides are BaseDialog hooks: createView builds
 * the view and its listeners, and destroyView detaches them again.
 */
package com.bellevo.spacemultiaccounts.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.bellevo.spacemultiaccounts.AppManager;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

public class AlarmDialogWindow extends BaseDialog {
    private static final String Tag = LogUtils2.getTag(AlarmDialogWindow.class);
    private static AlarmDialogWindow instance = null;

    /**
     * Lazily builds the one instance on the first call, from the AppUtils context and the
     * AppManager handler. It is synchronized so that concurrent first calls create only one
     * instance.
     */
    public synchronized static AlarmDialogWindow getInstance() {
        if (instance == null) {
            instance = new AlarmDialogWindow(AppUtils.getContext(), AppManager
                    .getHandler());
        }
        return instance;
    }

    private AlarmDialogWindow(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.activity_alarm_dialog, null);
        dialogView.findViewById(R.id.alarm_dialog_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Focusable in touch mode so the view can receive key events. The listener returns true
        // for every key, consuming all of them, but only Back dismisses.
        dialogView.setFocusableInTouchMode(true);
        dialogView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return true;
            }
        });
    }

    @Override
    protected void destroyView() {
        // Clears both listeners set in createView before dropping the dialogView reference.
        dialogView.setOnKeyListener(null);
        dialogView.findViewById(R.id.alarm_dialog_right_button).setOnClickListener(null);
        dialogView = null;
    }

    @Override
    protected void onVisibilityChanged() {
        if (isShowing()) {
            LogUtils2.log(Tag, "is showing");
        } else {
            LogUtils2.log(Tag, "is dismissed");
        }
    }

}
