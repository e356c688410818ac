/*
 * Holds the cloud settings for the upgrade popup, with plain getters and setters over the version,
 * the force-dialog bounds, the explain entries, the APK download details and the notify interval.
 * Only getApkName computes anything: it cuts the file name off the APK URL.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import java.util.List;

public class PopupUpgradeSettings {

    private String versionName;
    private long forceDialogVersionLow;
    private long forceDialogVersionHigh;
    /**
     * Null until set; the getter hands back this same list, so changes made through it change this
     * object.
     */
    private List<NewVersionExplainBean> newVersionExplain;
    private long versionCode;
    private String apkUrl;
    private int apkSize;
    private String apkMD5;
    private int notifyInterval;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getForceDialogVersionLow() {
        return forceDialogVersionLow;
    }

    public void setForceDialogVersionLow(long forceDialogVersionLow) {
        this.forceDialogVersionLow = forceDialogVersionLow;
    }

    public long getForceDialogVersionHigh() {
        return forceDialogVersionHigh;
    }

    public void setForceDialogVersionHigh(long forceDialogVersionHigh) {
        this.forceDialogVersionHigh = forceDialogVersionHigh;
    }

    public int getApkSize() {
        return apkSize;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public String getApkMD5() {
        return apkMD5;
    }

    public void setApkMD5(String apkMD5) {
        this.apkMD5 = apkMD5;
    }

    public List<NewVersionExplainBean> getNewVersionExplain() {
        return newVersionExplain;
    }

    public void setNewVersionExplain(List<NewVersionExplainBean> newVersionExplain) {
        this.newVersionExplain = newVersionExplain;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public int getNotifyInterval() {
        return notifyInterval;
    }

    public void setNotifyInterval(int notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public String getApkName() {
        if (apkUrl == null) {
            return null;
        }
        int pos = apkUrl.lastIndexOf("/");
        int total = apkUrl.length();
        return apkUrl.substring(pos, total);
    }
}
