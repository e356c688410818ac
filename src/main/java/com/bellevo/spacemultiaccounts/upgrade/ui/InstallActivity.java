/*
 * A blank, title-less activity turns one of two custom actions into a follow-on intent and then
 * finishes at once. "showAImpl" opens the APK named by the "filepath" extra in the package
 * installer through a FileProvider content URI. "showBImpl" opens the app's store page, trying a
 * market: URI first and falling back to a web address picked by distribution channel.
 */
package com.bellevo.spacemultiaccounts.upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.LinearLayout;

import com.bellevo.spacemultiaccounts.upgrade.common.Constants;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.File;

public class InstallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // just a blank view
        LinearLayout v = new LinearLayout(this);
        v.setBackgroundDrawable(null);
        setContentView(v);

        Intent intent = getIntent();
        // Any other action launches nothing, and the activity still finishes below.
        if (intent.getAction().equals("com.bellevo.spacemultiaccounts.showAImpl")) {
            String filePath = intent.getStringExtra("filepath");
            Intent mainIntent = new Intent();
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mainIntent.setAction(Intent.ACTION_VIEW);
            // The extra must name a file inside the provider's configured paths, or getUriForFile
            // throws before the try block is reached.
            Uri data = FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, new File(filePath));
            mainIntent.setDataAndType(data,
                    "application/vnd.android.package-archive");
            try {
                startActivity(mainIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("com.bellevo.spacemultiaccounts.showBImpl")) {

            Intent mainIntent = new Intent(Intent.ACTION_VIEW);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setData(Uri.parse("market://details?id=" + "com.bellevo.spacemultiaccounts"));
            // When no app handles market: URIs, the data is replaced with a web URL: the
            // third-party channel gets its own download address and every other channel gets the
            // Play Store page.
            boolean isIntentAvailable = AppUtils.isIntentAvailable(mainIntent);
            if (!isIntentAvailable) {
                if (AppUtils.isThirdPartyChannel()) {
                    mainIntent.setData(Uri.parse("http://downloads.example/AppClone/api/submit" ));
                } else {
                    mainIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.bellevo.spacemultiaccounts"));
                }
            }

            try {
                startActivity(mainIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on both branches and on launch failures, so this activity never stays on screen.
        finish();
    }
}
