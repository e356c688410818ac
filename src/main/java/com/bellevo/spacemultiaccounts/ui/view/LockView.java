package com.bellevo.spacemultiaccounts.ui.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

/**
 * The PIN pad of the app-lock window (views of window_applock under root): ten digit keys, a
 * delete key, a row of dots for the digits typed and a message line. Once as many digits as the
 * app-lock password has are typed, a right PIN calls onUnlocked and a wrong one is refused: the
 * digits are cleared and the message says so.
 */
public class LockView {
    private static final String TAG = LogUtils2.getTag(LockView.class);

    public interface LockViewListener {
        void onUnlocked();

        /**
         * The pad was paused with digits typed but not checked.
         */
        void onCancelled();

        /**
         * All typed digits were cleared at once (long press on delete).
         */
        void onReset();
    }

    private static final int[] DIGIT_KEYS = {
            R.id.lock_key_0, R.id.lock_key_1, R.id.lock_key_2, R.id.lock_key_3, R.id.lock_key_4,
            R.id.lock_key_5, R.id.lock_key_6, R.id.lock_key_7, R.id.lock_key_8, R.id.lock_key_9
    };

    private final View mRoot;
    private final LockViewListener mListener;
    private final StringBuilder mInput = new StringBuilder();
    private TextView mDotsView;
    private TextView mMessageView;
    private boolean mActive;

    public LockView(View root, LockViewListener listener) {
        mRoot = root;
        mListener = listener;
    }

    /**
     * Binds the keys; done once.
     */
    public void start() {
        mDotsView = (TextView) mRoot.findViewById(R.id.lock_pin_dots);
        mMessageView = (TextView) mRoot.findViewById(R.id.lock_message);
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            final char digit = (char) ('0' + i);
            mRoot.findViewById(DIGIT_KEYS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigit(digit);
                }
            });
        }
        View delete = mRoot.findViewById(R.id.lock_key_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInput.length() > 0) {
                    mInput.setLength(mInput.length() - 1);
                    updateDots();
                }
            }
        });
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mInput.setLength(0);
                updateDots();
                mListener.onReset();
                return true;
            }
        });
    }

    /**
     * The window shows: an empty pad that takes digits.
     */
    public void resume() {
        mActive = true;
        mInput.setLength(0);
        updateDots();
        mMessageView.setText(R.string.applock_enter_pin);
    }

    /**
     * The window hides: typed digits are dropped and no more are taken.
     */
    public void pause() {
        mActive = false;
        if (mInput.length() > 0) {
            mInput.setLength(0);
            updateDots();
            mListener.onCancelled();
        }
    }

    private void onDigit(char digit) {
        if (!mActive) {
            return;
        }
        String password = PrefUtils.getAppLockPassword();
        if (TextUtils.isEmpty(password)) {
            return;
        }
        mInput.append(digit);
        updateDots();
        if (mInput.length() < password.length()) {
            return;
        }
        boolean right = password.contentEquals(mInput);
        mInput.setLength(0);
        updateDots();
        if (right) {
            LogUtils2.log(TAG, "unlocked");
            mActive = false;
            mListener.onUnlocked();
        } else {
            LogUtils2.log(TAG, "wrong PIN");
            mMessageView.setText(R.string.applock_wrong_pin);
        }
    }

    private void updateDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < mInput.length(); i++) {
            dots.append('\u25CF');
        }
        mDotsView.setText(dots);
    }
}
