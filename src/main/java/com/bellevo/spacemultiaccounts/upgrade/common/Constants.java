/*
 * Holds constants shared by the upgrade and cloud-config code: cache file names, pull intervals
 * and first delays in milliseconds, storage-location codes, and the suffix of the APK download
 * directory. getFileDir builds that directory by joining the storage root from StorageUtil with
 * STORAGE_APK_PATH.
 */
package com.bellevo.spacemultiaccounts.upgrade.common;

import com.bellevo.spacemultiaccounts.upgrade.util.StorageUtil;

import java.io.File;

public class Constants {
    public static final String APP_PACKAGE_NAME = "com.bellevo.spacemultiaccounts";
    /**
     * The action strings are built by prefixing the package name to a suffix, so they do not
     * collide with other apps' actions.
     */
    public static final String ACTION_NOTIFICATION_SHOWA_IMPL = APP_PACKAGE_NAME + ".showAImpl";
    public static final String ACTION_NOTIFICATION_SHOWB_IMPL = APP_PACKAGE_NAME + ".showBImpl";
    /** The FileProvider that lends the installer the downloaded upgrade APK (res/xml/upgrade_paths.xml). */
    public static final String FILE_PROVIDER_AUTHORITY = APP_PACKAGE_NAME + ".fileprovider";

    //path 文件存储路径，只定义后缀
    public static final String STORAGE_DIR_NAME = APP_PACKAGE_NAME;
    /**
     * Relative suffix only. getFileDir prepends the storage root, giving root +
     * "/com.bellevo.spacemultiaccounts/update".
     */
    public final static String STORAGE_APK_PATH = "/" + STORAGE_DIR_NAME + "/update";

    //更新配置文件存储的名称
    public static final String CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME = "appclone_cloud_feature_config.json";
    public static final String CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME = "appclone_cloud_upgrade_setting_ml.json";
    public static final String CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation.json";
    //升级弹窗配置文件存储的名称
    public static final String CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME = "appclone_cloud_popup_upgrade_setting.json";

    // 版本号配置文件存储名称
    public static final String CLOUD_SETTING_VERSION_SAVE_FILE_NAME="appclone_cloud_setting_version.json";
    public static final String CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME="appclone_cloud_popup_setting_version.json";
    public static final String CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation_version.json";

    public static final String APK_NAME_PREFIX = "CloneApp-";

    //拉取功能配置文件的间隔时间为24小时
    public static final long PULL_CLOUD_FEATURE_CONFIG_INTERVAL = 24 * 3600 * 1000;
    public static final long PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY = 1 * 1000;//第一次拉取配置时间，延时1秒
    public static final long PULL_CLOUD_APP_RECOMMENDATION_INTERVAL = 24 * 3600 * 1000;
    public static final long PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY = 1 * 1000;//第一次拉取配置时间，延时1秒

    //上次更新时间，超过24小时且没更新，则更新
    public static final long TRY_UPDATE_TIME_LIMIT = 24 * 3600 * 1000;

    // 本地配置数据存储
    public static final String LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME = "local_cloud_setting_config.json";

    /**
     * WifiStateManager compares a saved network's SSID against this prefix and stores network id
     * -1 for matching networks.
     */
    public static final String KC_AP_PREFIX = "LBKC_";

    public static final boolean IS_MOBILE = true;

    public static final String CHINA_CHANNEL_SYMBOL = "200000";
    //默认渠道
    public static final String DEFULAT_CHANNEL = "default";

    //检测下载使用的存储等级
    public static final int STORAGE_LOCATION_INTERNAL_SDCARD = 100;
    public static final int STORAGE_LOCATION_EXTERNAL_SDCARD = 101;
    public static final int STORAGE_LOCATION_INTERNAL = 102;

    /*****各个拉取配置文件的间隔时间为 12小时*****/
    //拉取升级配置文件的间隔时间
    public static final long PULL_CLOUD_UPGRADE_SETTING_INTERVAL = 12 * 3600 * 1000;
    public static final long PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY = 1 * 1000;
    //拉取升级弹窗配置文件的间隔时间
    public static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL = 12 * 3600 * 1000;
    /**
     * 1.5 s, which is half a second later than PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY.
     */
    public static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY = 1500;

    /**
     * Returns a String, not a File: the File's path text is concatenated with the suffix. Nothing
     * here creates the directory.
     */
    public static String getFileDir(int storageLocation) {
        return getCurStorageDirectory(storageLocation) + STORAGE_APK_PATH;
    }


    public static File getCurStorageDirectory(int storageLocation) {
        return StorageUtil.getStorageDirectory(storageLocation);
    }
}
