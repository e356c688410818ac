/*
 * Reads both package names from the launching intent and fills the icon with the associate app's
 * icon. The message is built from the associate's label first and the origin's label second, both
 * from AppUtils. Nothing is stored; the single button only closes the screen.
 */
package com.bellevo.spacemultiaccounts.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.HomeActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

/**
 * Tells the user that an associate app (KEY_ASSOCIATE_APP) was cloned along with the app it
 * belongs to (KEY_ORIGIN_APP).
 */
public class AssociatedAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associated_app);
        String origin = getIntent().getStringExtra(HomeActivity.KEY_ORIGIN_APP);
        String associate = getIntent().getStringExtra(HomeActivity.KEY_ASSOCIATE_APP);

        ((ImageView) findViewById(R.id.img_associate_icon)).setImageDrawable(AppUtils.getIcon(associate));
        ((TextView) findViewById(R.id.txt_associate_message)).setText(getString(
                R.string.home_associate_app_cloned, AppUtils.getAppLabel(associate), AppUtils.getAppLabel(origin)));
        // Finishing is the only action: no result is returned and no state is changed.
        findViewById(R.id.btn_associate_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
