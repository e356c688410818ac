/*
 * Maps the saved popup-setting version JSON, whose cloud_upgrade_popup_setting object carries an
 * MD5 string that serves as the setting's version.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

public class PopupVersionBean {

    private VersionItemBean cloud_upgrade_popup_setting;

    public void setCloud_upgrade_popup_setting(VersionItemBean cloud_upgrade_popup_setting) {
        this.cloud_upgrade_popup_setting = cloud_upgrade_popup_setting;
    }

    public VersionItemBean getCloud_upgrade_popup_setting() {
        return cloud_upgrade_popup_setting;
    }

    /**
     * Null when that object or its MD5 is absent.
     */
    public String getUpgradeSettingVersion() {
        return cloud_upgrade_popup_setting != null ? cloud_upgrade_popup_setting.getMD5() : null;
    }

    public class VersionItemBean {
        private String MD5;

        public void setMD5(String MD5) {
            this.MD5 = MD5;
        }

        public String getMD5() {
            return MD5;
        }
    }
}
