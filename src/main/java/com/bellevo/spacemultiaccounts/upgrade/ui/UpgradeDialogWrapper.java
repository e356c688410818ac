/*
 * Decides when an in-app upgrade dialog may appear, and builds it. shouldShowUpgradeDialog reads
 * popup settings from UpgradePopupJsonParser. It checks the notify interval against the last show
 * time in CommonPreferencesManager and the installed version code against a forced range, and
 * records a new show time when every check passes. showUpgradeDialog then fills the dialog with
 * locale-specific text from MultilingualProcessor. On the third-party channel, its upgrade button
 * installs a downloaded APK whose MD5 matches the settings; in every other case it opens the store
 * page.
 */
package com.bellevo.spacemultiaccounts.upgrade.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.jack.support.hash.Md5Utils;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.upgrade.cloud.NewVersionExplainBean;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PopupUpgradeSettings;
import com.bellevo.spacemultiaccounts.upgrade.cloud.UpgradePopupJsonParser;
import com.bellevo.spacemultiaccounts.upgrade.common.Constants;
import com.bellevo.spacemultiaccounts.upgrade.download.UpgradeDownloader;
import com.bellevo.spacemultiaccounts.upgrade.notification.MultilingualProcessor;
import com.bellevo.spacemultiaccounts.upgrade.pref.CommonPreferencesManager;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;

import java.io.File;
import java.io.IOException;

public class UpgradeDialogWrapper {
    private static final String TAG = "UpgradeDialogWrapper";
    /**
     * Created lazily in getInstance with no locking; the class keeps no other state.
     */
    private static UpgradeDialogWrapper mInstance;

    private UpgradeDialogWrapper() {
    }

    public static UpgradeDialogWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeDialogWrapper();
        }
        return mInstance;
    }

    /**
     * True when no show time was ever saved (0) or more than hours have passed; for 24 hours the
     * threshold is 24*60*60*1000 = 86,400,000 ms, and the 60L makes the product long, so it does
     * not overflow int.
     */
    private boolean isOverHours(final int hours) {
        long lastTime = CommonPreferencesManager.getInstance().getLastUpgradeDialogShowTime();
        return 0 == lastTime || (System.currentTimeMillis() - lastTime) > (hours * 60L * 60 * 1000);
    }


    /**
     * The APK counts only if the file at the downloader's save path exists and its MD5 string
     * equals settings.getApkMD5() exactly (String.equals, so case matters); an IOException is
     * printed and gives false.
     */
    private boolean isApkAvailable(final PopupUpgradeSettings settings) {
        boolean bAvaliable = false;
        String fileNameFull = UpgradeDownloader.getInstance(AppUtils.getContext()).getSavePath();
        File fileApk = new File(fileNameFull);
        try {
            if (!fileApk.exists()) {
                LogUtils.LOGD(TAG, "isApkAvailable: give up cause apk file is not pulled ok yet..");
            } else {
                String md5 = Md5Utils.getFileMd5(fileApk);
                if (!md5.equals(settings.getApkMD5())) {
                    LogUtils.LOGD(TAG, "isApkAvailable: give up cause apk file md5 is wrong..");
                } else {
                    bAvaliable = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bAvaliable;
    }

    public boolean shouldShowUpgradeDialog() {
        boolean bShouldShow = false;
        final PopupUpgradeSettings settings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (null == settings) {
            LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: give up cause json file is not OK yet..");
        } else if (!isOverHours(settings.getNotifyInterval())) {
            LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: not exceed notify interval..");
        } else {
            long curVersion = IconUtils.getVersionCode(AppUtils.getContext().getPackageName());
            // Both bounds are inclusive: with low 100 and high 120, versions 100 and 120 pass,
            // while 99 and 121 are skipped.
            if (curVersion < settings.getForceDialogVersionLow() || curVersion > settings.getForceDialogVersionHigh()) {
                LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: give up cause not in upgrade range..");
            } else {
                // The time is saved when the decision is made, not when the dialog appears, so the
                // interval restarts even if showUpgradeDialog is never called afterwards.
                CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis());
                bShouldShow = true;
            }
        }

        return bShouldShow;
    }

    public void showUpgradeDialog(final Context context) {
        LogUtils.LOGD(TAG, "showUpgradeDialog...");
        // The settings are read again rather than passed in; a null result shows nothing.
        PopupUpgradeSettings settings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (null == settings) {
            return;
        }
        long versionCode = settings.getVersionCode();
        NewVersionExplainBean newVersionExplainBean = MultilingualProcessor.getInstance().getNewVersionExplainBeanBySystemLocale();
        // Without text for the system locale, no dialog is built at all.
        if (null == newVersionExplainBean) {
            LogUtils.LOGD(TAG, "NewVersionExplainBean get failed by MultilingualProcessor");
            return;
        }
        String msg1 = newVersionExplainBean.getExampleA();
        String msg2 = newVersionExplainBean.getExampleB();
        String msg3 = newVersionExplainBean.getExampleC();

        final Dialog dialog = new Dialog(context, R.style.DialogStyle);
        // Back and outside touches close the dialog without either button, and nothing is recorded
        // in that case.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = View.inflate(context, R.layout.dlg_upgrade_info, null);
        TextView subtitleTv = (TextView) contentView.findViewById(R.id.msgFeatureSubTitle);
        Resources resources = context.getResources();


        // The long versionCode is formatted into the subtitle resource, so its format specifier
        // must accept a long, e.g. %d.
        subtitleTv.setText(String.format(resources.getString(R.string.upgrade_dialog_popup_subtitle), versionCode));
        TextView msg1View = (TextView) contentView.findViewById(R.id.msg1);
        TextView msg2View = (TextView) contentView.findViewById(R.id.msg2);
        TextView msg3View = (TextView) contentView.findViewById(R.id.msg3);
        msg1View.setText(msg1);
        msg2View.setText(msg2);
        msg3View.setText(msg3);
        TextView updateNowView = (TextView) contentView.findViewById(R.id.upgrade_now);
        TextView notNowView = (TextView) contentView.findViewById(R.id.not_now);
        dialog.setContentView(contentView);
        updateNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog is gone before the installer or store takes the
                // screen.
                dialog.dismiss();
                Intent mainIntent;
                // The installer path needs both the third-party channel and a verified APK, and
                // isApkAvailable hashes the file again on every click; any other case falls
                // through to the store branch.
                if (AppUtils.isThirdPartyChannel() && isApkAvailable(settings)) {
                    mainIntent = new Intent();
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mainIntent.setAction(Intent.ACTION_VIEW);
                    String fileNameFull = UpgradeDownloader.getInstance(AppUtils.getContext()).getSavePath();
                    Uri data = FileProvider.getUriForFile(context, Constants.FILE_PROVIDER_AUTHORITY, new File(fileNameFull));
                    mainIntent.setDataAndType(data,
                            "application/vnd.android.package-archive");
                } else {
                    mainIntent = new Intent(Intent.ACTION_VIEW);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Uses this app's package name; if nothing handles market: URIs, the web
                    // fallback is picked by channel, as in InstallActivity.
                    mainIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    boolean isIntentAvailable = AppUtils.isIntentAvailable(mainIntent);
                    if (!isIntentAvailable) {
                        if (AppUtils.isThirdPartyChannel()) {
                            mainIntent.setData(Uri.parse("http://downloads.example/AppClone/api/submit" + context.getPackageName()));
                        } else {
                            mainIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                        }
                    }
                }
                context.startActivity(mainIntent);
            }
        });

        notNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
