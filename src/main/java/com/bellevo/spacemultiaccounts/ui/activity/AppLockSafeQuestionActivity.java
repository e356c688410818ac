/*
 * Runs a three-state screen: the state decides which of three layouts is visible, and a single OK
 * button acts according to it. A normal entry sets the question and answer. A reset entry with a
 * stored question first checks the answer, then switches in place to a password form, where the
 * PIN's length, its digits and a matching confirmation are checked before it is saved. Each
 * successful path returns RESULT_OK and finishes; each refusal shows a toast and leaves the screen
 * open. The title extra sets the title; the window and package extras are only logged.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.ui.view.AppLockScreenView;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;

/**
 * Sets the safe question and its answer (both required). With password_reset (and a question
 * stored), the stored question is asked instead: a right answer lets the user set a new app-lock
 * password; a wrong one is refused. A finished setting returns RESULT_OK.
 * Extras: title, password_reset, key_jump_from_window, key_appclone_package_name.
 */
public class AppLockSafeQuestionActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(AppLockSafeQuestionActivity.class);

    /**
     * The only transition is from VERIFY_ANSWER to RESET_PASSWORD on a right answer, so an entry
     * that starts by setting a question never reaches the password form.
     */
    private static final int STATE_SET_QUESTION = 0;
    private static final int STATE_VERIFY_ANSWER = 1;
    private static final int STATE_RESET_PASSWORD = 2;

    /**
     * onConfirm reads this to choose the action of the single OK button. It is written only
     * through setState, so it always matches the visible layout.
     */
    private int mState;

    private View mLayoutQuestion;
    private View mLayoutVerify;
    private View mLayoutPassword;
    private EditText mQuestionEdit;
    private EditText mAnswerEdit;
    private EditText mVerifyAnswerEdit;
    private EditText mPasswordEdit;
    private EditText mPasswordConfirmEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_safe_question);

        String title = getIntent().getStringExtra("title");
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.screens_safe_question_title) : title);
        LogUtils2.log(TAG, "from window: " + getIntent().getBooleanExtra("key_jump_from_window", false)
                + ", package: " + getIntent().getStringExtra("key_appclone_package_name"));

        mLayoutQuestion = findViewById(R.id.layout_safe_question);
        mLayoutVerify = findViewById(R.id.layout_safe_verify);
        mLayoutPassword = findViewById(R.id.layout_safe_password);
        mQuestionEdit = (EditText) findViewById(R.id.safe_question_edit);
        mAnswerEdit = (EditText) findViewById(R.id.safe_answer_edit);
        mVerifyAnswerEdit = (EditText) findViewById(R.id.safe_verify_answer_edit);
        mPasswordEdit = (EditText) findViewById(R.id.safe_password_edit);
        mPasswordConfirmEdit = (EditText) findViewById(R.id.safe_password_confirm_edit);
        ((TextView) findViewById(R.id.safe_verify_question)).setText(PrefUtils.getSafeQuestion());

        findViewById(R.id.safe_question_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        boolean reset = getIntent().getBooleanExtra("password_reset", false);
        // Without a stored question, a reset request falls back to setting one, because there
        // would be nothing to check the answer against.
        setState(reset && PrefUtils.isSafeQuestionSet() ? STATE_VERIFY_ANSWER : STATE_SET_QUESTION);
    }

    /**
     * Shows the layout of the given state and hides the other two.
     */
    private void setState(int state) {
        mState = state;
        mLayoutVerify.setVisibility(state == STATE_VERIFY_ANSWER ? View.VISIBLE : View.GONE);
        mLayoutQuestion.setVisibility(state == STATE_SET_QUESTION ? View.VISIBLE : View.GONE);
        mLayoutPassword.setVisibility(state == STATE_RESET_PASSWORD ? View.VISIBLE : View.GONE);
    }

    private void onConfirm() {
        switch (mState) {
            case STATE_VERIFY_ANSWER:
                verifyAnswer();
                break;
            case STATE_RESET_PASSWORD:
                String password = mPasswordEdit.getText().toString();
                // the app-lock password is the PIN of the lock screens
                if (password.length() != AppLockScreenView.PIN_LENGTH || !TextUtils.isDigitsOnly(password)) {
                    toast(R.string.screens_safe_password_invalid);
                    return;
                }
                if (!password.equals(mPasswordConfirmEdit.getText().toString())) {
                    toast(R.string.screens_safe_password_mismatch);
                    return;
                }
                // The password is stored only after both checks pass; a failed check returns
                // earlier and keeps the form as typed.
                PrefUtils.setAppLockPassword(password);
                LogUtils2.log(TAG, "app-lock password reset");
                toast(R.string.screens_safe_password_saved);
                setResult(RESULT_OK);
                finish();
                break;
            // STATE_SET_QUESTION lands here; a refused save keeps the screen open with the inputs
            // unchanged.
            default:
                if (saveQuestion()) {
                    toast(R.string.screens_safe_question_saved);
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    private void verifyAnswer() {
        // Both sides are trimmed and compared ignoring case, so " Paris" matches "paris". An empty
        // entry is refused whatever is stored.
        String answer = mVerifyAnswerEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(answer) && answer.equalsIgnoreCase(PrefUtils.getSafeAnswer().trim())) {
            LogUtils2.log(TAG, "right answer");
            setState(STATE_RESET_PASSWORD);
        } else {
            // A wrong answer clears the field and stays in the verify state.
            mVerifyAnswerEdit.setText("");
            toast(R.string.screens_safe_answer_wrong);
        }
    }

    /** Stores the question and answer when both are given; otherwise refuses them. */
    private boolean saveQuestion() {
        // Both inputs are trimmed before the empty check, so input of only whitespace counts as
        // empty and is refused.
        String question = mQuestionEdit.getText().toString().trim();
        String answer = mAnswerEdit.getText().toString().trim();
        if (TextUtils.isEmpty(question) || TextUtils.isEmpty(answer)) {
            toast(R.string.screens_safe_question_empty);
            return false;
        }
        PrefUtils.setSafeQuestion(question, answer);
        return true;
    }

    private void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
