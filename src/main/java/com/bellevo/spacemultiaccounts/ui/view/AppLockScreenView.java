/*
 * Shows a four-digit PIN pad that either sets the app-lock password or checks a typed PIN against
 * it. Key taps go through onClick into mInput, and the dots mirror its length. A full PIN goes to
 * onPinEntered, which uses isSettingNewPin to treat it as the first or second entry of a new PIN,
 * or as a check. restart() clears the input and the pending first entry and picks the prompt. It
 * runs on construction, on onShow, on setResetStatus and after a new PIN is saved. A successful
 * check or a saved new PIN calls the OnUnlockListener.
 */
package com.bellevo.spacemultiaccounts.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

/**
 * PIN lock screen of the private tab. The PIN is the app-lock password
 * (PrefUtils.getAppLockPassword). With no PIN stored, or in reset status, a new PIN is entered
 * twice and stored; otherwise a right PIN unlocks.
 */
public class AppLockScreenView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = LogUtils2.getTag(AppLockScreenView.class);

    public static final int PIN_LENGTH = 4;

    private static final int[] KEY_IDS = {
            R.id.app_lock_key_0, R.id.app_lock_key_1, R.id.app_lock_key_2, R.id.app_lock_key_3,
            R.id.app_lock_key_4, R.id.app_lock_key_5, R.id.app_lock_key_6, R.id.app_lock_key_7,
            R.id.app_lock_key_8, R.id.app_lock_key_9
    };

    private static final int[] DOT_IDS = {
            R.id.app_lock_dot_1, R.id.app_lock_dot_2, R.id.app_lock_dot_3, R.id.app_lock_dot_4
    };

    public interface OnUnlockListener {
        void onUnlock();
    }

    private TextView mTxtPrompt;
    /**
     * Holds the ten digit keys at their digit's index, then the delete key at index 10, so the
     * colouring loop covers all eleven.
     */
    private TextView[] mKeys = new TextView[KEY_IDS.length + 1];
    /**
     * DOT_IDS has PIN_LENGTH entries, one dot per digit.
     */
    private View[] mDots = new View[DOT_IDS.length];

    private final StringBuilder mInput = new StringBuilder();
    // The first entry of a new PIN while it waits for the second one; null otherwise.
    private String mFirstPin = null;
    /**
     * Set by setResetStatus and cleared only after a new PIN is saved, so a mismatch keeps the
     * reset going.
     */
    private boolean mResetStatus = false;
    private OnUnlockListener mOnUnlockListener;

    public AppLockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_app_lock_screen, this, true);
        // The lock screen covers the grid, so touches must not reach it.
        setClickable(true);
        mTxtPrompt = (TextView) findViewById(R.id.app_lock_prompt);
        for (int i = 0; i < KEY_IDS.length; i++) {
            mKeys[i] = (TextView) findViewById(KEY_IDS[i]);
            mKeys[i].setOnClickListener(this);
        }
        mKeys[KEY_IDS.length] = (TextView) findViewById(R.id.app_lock_key_delete);
        mKeys[KEY_IDS.length].setOnClickListener(this);
        for (int i = 0; i < DOT_IDS.length; i++) {
            mDots[i] = findViewById(DOT_IDS[i]);
        }
        // Runs after mKeys and mTxtPrompt are filled, since it colours them; the dark look is the
        // default.
        setIsWhiteBackground(false);
        restart();
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        mOnUnlockListener = listener;
    }

    public void onShow() {
        restart();
    }

    public void onHide() {
        mFirstPin = null;
        clearInput();
    }

    public void setIsWhiteBackground(boolean white) {
        setBackgroundResource(white ? R.color.private_lock_white_background
                : R.color.private_lock_dark_background);
        int textColor = getResources().getColor(white ? R.color.private_lock_text_dark
                : R.color.private_lock_text_light);
        mTxtPrompt.setTextColor(textColor);
        for (TextView key : mKeys) {
            key.setTextColor(textColor);
        }
    }

    /**
     * true: a new PIN is set (entered twice), whether or not one is stored.
     */
    public void setResetStatus(boolean reset) {
        mResetStatus = reset;
        restart();
    }

    private boolean isSettingNewPin() {
        // A stored empty password counts as none, so the pad asks for a new PIN.
        return mResetStatus || TextUtils.isEmpty(PrefUtils.getAppLockPassword());
    }

    private void restart() {
        mFirstPin = null;
        clearInput();
        mTxtPrompt.setText(isSettingNewPin() ? R.string.private_lock_set_pin
                : R.string.private_lock_enter_pin);
    }

    private void clearInput() {
        mInput.setLength(0);
        updateDots();
    }

    private void updateDots() {
        for (int i = 0; i < mDots.length; i++) {
            mDots[i].setBackgroundResource(i < mInput.length() ? R.drawable.private_lock_dot_filled
                    : R.drawable.private_lock_dot_empty);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_lock_key_delete) {
            if (mInput.length() > 0) {
                mInput.deleteCharAt(mInput.length() - 1);
                updateDots();
            }
            return;
        }
        for (int digit = 0; digit < KEY_IDS.length; digit++) {
            // The loop position is the digit typed: the key at KEY_IDS[7] appends 7. Taps beyond
            // PIN_LENGTH digits are ignored.
            if (KEY_IDS[digit] == v.getId() && mInput.length() < PIN_LENGTH) {
                mInput.append(digit);
                updateDots();
                if (mInput.length() == PIN_LENGTH) {
                    onPinEntered(mInput.toString());
                }
                break;
            }
        }
    }

    private void onPinEntered(String pin) {
        // Input is cleared before the check, so every outcome starts the next entry with empty
        // dots.
        clearInput();
        if (isSettingNewPin()) {
            if (mFirstPin == null) {
                mFirstPin = pin;
                mTxtPrompt.setText(R.string.private_lock_confirm_pin);
            } else if (mFirstPin.equals(pin)) {
                LogUtils2.log(TAG, "new app lock password set");
                PrefUtils.setAppLockPassword(pin);
                mResetStatus = false;
                restart();
                notifyUnlock();
            } else {
                // After 1234 and then 1243 the first entry is dropped, so the next four digits
                // start a new pair.
                LogUtils2.log(TAG, "the two PINs differ");
                mFirstPin = null;
                mTxtPrompt.setText(R.string.private_lock_pin_mismatch);
            }
        } else if (pin.equals(PrefUtils.getAppLockPassword())) {
            notifyUnlock();
        } else {
            LogUtils2.log(TAG, "wrong PIN");
            // A wrong PIN only changes the prompt; nothing here limits the number of tries.
            mTxtPrompt.setText(R.string.private_lock_wrong_pin);
        }
    }

    private void notifyUnlock() {
        if (mOnUnlockListener != null) {
            mOnUnlockListener.onUnlock();
        }
    }
}
