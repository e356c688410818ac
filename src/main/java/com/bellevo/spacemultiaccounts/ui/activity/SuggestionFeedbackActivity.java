/*
 * Collects a feedback text and hands it to an email app through an ACTION_SENDTO mailto: intent,
 * with a subject and the text as extras. The package name of the app the feedback is about is read
 * only when the screen was opened with key_jump_from_window. It then shows on an extra line on
 * screen and in parentheses at the end of the subject. The screen closes only after an email app
 * has been started; an empty text or a missing email app leaves it open with a toast.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * A text box and a send button: the text goes to an email app (mailto: with no fixed address, as
 * the code names none; the user picks the recipient there).
 * Opened from the home menu, or from a selection window's overflow (key_jump_from_window), which
 * names the cloned app the feedback is about (key_appclone_package_name).
 */
public class SuggestionFeedbackActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(SuggestionFeedbackActivity.class);

    private EditText mContentView;
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_feedback);
        setTitle(R.string.menu_feedback);

        boolean fromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
        // Without key_jump_from_window any package extra is ignored and mPackageName stays null,
        // which hides the about line and keeps the subject plain.
        mPackageName = fromWindow ? getIntent().getStringExtra("key_appclone_package_name") : null;

        TextView aboutView = (TextView) findViewById(R.id.feedback_about_app);
        if (!TextUtils.isEmpty(mPackageName)) {
            aboutView.setText(getString(R.string.screens_feedback_about_app, AppUtils.getAppLabel(mPackageName)));
            aboutView.setVisibility(View.VISIBLE);
        } else {
            aboutView.setVisibility(View.GONE);
        }

        mContentView = (EditText) findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // Trimming makes a text of only spaces count as empty.
        String text = mContentView.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.screens_feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String subject = getString(R.string.screens_feedback_subject, getString(R.string.app_name), getVersionName());
        if (!TextUtils.isEmpty(mPackageName)) {
            subject += " (" + mPackageName + ")";
        }
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, text);
        // resolveActivity returns null when no installed app handles mailto:, and startActivity
        // would then throw. This case is therefore caught here, and the typed text stays in the
        // box.
        if (mail.resolveActivity(getPackageManager()) == null) {
            LogUtils2.log(TAG, "no email app");
            Toast.makeText(this, R.string.screens_feedback_no_email_app, Toast.LENGTH_SHORT).show();
            return;
        }
        LogUtils2.log(TAG, "feedback handed to the email app: " + subject);
        startActivity(mail);
        finish();
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be found, the version is left empty in the subject rather
            // than stopping the send.
            return "";
        }
    }
}
