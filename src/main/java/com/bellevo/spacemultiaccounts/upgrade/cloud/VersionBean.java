/*
 * Holds the parsed version data; getUpgradeSettingVersion returns the nested item's MD5 string, or
 * null when that item is absent.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

public class VersionBean {

    private VersionItemBean cloud_upgrade_setting;

    public void setCloud_upgrade_setting(VersionItemBean cloud_upgrade_setting) {
        this.cloud_upgrade_setting = cloud_upgrade_setting;
    }

    public VersionItemBean getCloud_upgrade_setting() {
        return cloud_upgrade_setting;
    }

    public String getUpgradeSettingVersion() {
        if (cloud_upgrade_setting != null) {
            return cloud_upgrade_setting.getMD5();
        } else return null;
    }

    /**
     * Non-static inner class whose only content is the MD5 string read by the outer getter.
     */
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
