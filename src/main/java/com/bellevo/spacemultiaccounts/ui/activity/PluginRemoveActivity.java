/*
 * Shows a confirmation screen for removing one cloned app: the package name arrives as
 * key_appclone_package_name, and the icon and title are looked up from it. A check box offers to
 * clear the app's data. A result is set at start and set again by either button just before
 * finish, so the caller reads whichever answer was set last.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

/**
 * Asks before a clone is removed, with a choice to clear its data too. Always answers RESULT_OK
 * with key_remove_confirm (false for cancel or Back), key_clear_data and key_appclone_package_name,
 * so the home screen can put the dragged app back either way.
 */
public class PluginRemoveActivity extends Activity {
    public static final String KEY_REMOVE_CONFIRM = "key_remove_confirm";
    public static final String KEY_CLEAR_DATA = "key_clear_data";

    private String mPkgName;
    private CheckBox mClearData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_remove);
        mPkgName = getIntent().getStringExtra("key_appclone_package_name");
        // Sets the cancel answer before any button is pressed. mClearData is still null here,
        // which does no harm because with confirm false the && in setAnswer stops before reading
        // it.
        setAnswer(false);

        ((ImageView) findViewById(R.id.img_remove_icon)).setImageDrawable(AppUtils.getIcon(mPkgName));
        ((TextView) findViewById(R.id.txt_remove_title)).setText(
                getString(R.string.home_remove_clone_title, AppUtils.getAppLabel(mPkgName)));
        mClearData = (CheckBox) findViewById(R.id.cb_clear_data);
        findViewById(R.id.btn_remove_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAnswer(false);
                finish();
            }
        });
        findViewById(R.id.btn_remove_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAnswer(true);
                finish();
            }
        });
    }

    private void setAnswer(boolean confirm) {
        Intent data = new Intent();
        data.putExtra(KEY_REMOVE_CONFIRM, confirm);
        // Clearing data is reported only together with a confirm, so a ticked box followed by
        // Cancel still gives false.
        data.putExtra(KEY_CLEAR_DATA, confirm && mClearData.isChecked());
        data.putExtra("key_appclone_package_name", mPkgName);
        setResult(RESULT_OK, data);
    }
}
