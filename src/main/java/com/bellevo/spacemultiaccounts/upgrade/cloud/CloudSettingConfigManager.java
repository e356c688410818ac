/*
 * Turns the bundled local_cloud_setting_config.json asset into the cloud URLs the app uses. The
 * singleton's constructor reads and parses the asset, picks the CloudConfigBean for the app's
 * channel through getCloudSettingConfig, and initUrl copies that bean's URLs into fields that the
 * getters return. All of this happens once, at construction; any failure there is printed and
 * leaves every URL null.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.util.IoUtils;
import com.bellevo.spacemultiaccounts.upgrade.util.JsonUtil;
import com.bellevo.spacemultiaccounts.utils.AppUtils;

import java.io.InputStream;

public class CloudSettingConfigManager {
    private static final String LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME = "local_cloud_setting_config.json";
    /**
     * Entry used when the app's own channel has no match.
     */
    private static final String DEFULAT_CHANNEL = "default";
    /**
     * Used as the lookup key in place of AppUtils.getChannel() whenever AppUtils.isChinaChannel()
     * is true.
     */
    private static final String CHINA_CHANNEL_SYMBOL = "200000";

    private Context mContext;
    private CloudSettingConfig mCloudSettingConfig;
    private CloudConfigBean mCloudConfigBean = null;

    private String cloudNotifySettingUrl = null;
    private String cloudUpgradeSettingUrl = null;
    private String videoAblumClassifyRuleUrl = null;
    private String audioAblumClassifyRuleUrl = null;
    private String cloudConfigUpdateSettingUrl = null;
    private String cloudUpgradePopupSettingUrl = null;
    private String cloudSettingVersionUrl = null;
    private String cloudPopupSettingVersionUrl = null;
    private String cloudAppRecommendationVersionUrl = null;
    private String cloudAppRecommendationUrl = null;
    private String cloudFeatureConfigUrl = null;

    private static CloudSettingConfigManager mInstance = null;

    private CloudSettingConfigManager() {
        mContext = AppUtils.getContext();
        initCloudSettingConfig();
    }

    private void initCloudSettingConfig() {
        try {
            InputStream inputStream = mContext.getAssets().open(LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME);
            String json;
            try {
                json = IoUtils.readFully(inputStream);
            } finally {
                inputStream.close();
            }
            // If parsing yields null, the synchronized block in getCloudSettingConfig throws
            // NullPointerException. The catch below takes it, so initUrl never runs and every URL
            // stays null.
            mCloudSettingConfig = JsonUtil.parseObject(json, CloudSettingConfig.class);
            mCloudConfigBean = getCloudSettingConfig();
            initUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUrl() {
        // The bean is null when neither the app's channel nor the default entry exists, and then
        // every URL field stays null.
        if (mCloudConfigBean != null) {
            cloudNotifySettingUrl = mCloudConfigBean.getCloud_notify_setting_url();
            cloudUpgradeSettingUrl = mCloudConfigBean.getCloud_upgrade_setting_url();
            videoAblumClassifyRuleUrl = mCloudConfigBean.getVideo_ablum_classify_rule_url();
            audioAblumClassifyRuleUrl = mCloudConfigBean.getAudio_ablum_classify_rule_url();
            cloudConfigUpdateSettingUrl = mCloudConfigBean.getCloud_config_update_setting_url();
            cloudUpgradePopupSettingUrl = mCloudConfigBean.getCloud_upgrade_popup_setting_url();
            cloudSettingVersionUrl = mCloudConfigBean.getCloud_setting_version_url();
            cloudPopupSettingVersionUrl = mCloudConfigBean.getCloud_popup_setting_version_url();
            cloudAppRecommendationVersionUrl = mCloudConfigBean.getCloud_app_recommendation_version_url();
            cloudAppRecommendationUrl = mCloudConfigBean.getCloud_app_recommendation_url();
            cloudFeatureConfigUrl = mCloudConfigBean.getCloud_feature_config_url();
        }
    }

    public synchronized static CloudSettingConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new CloudSettingConfigManager();
        }
        return mInstance;
    }

    /**
     * Locks the parsed config, which must be non-null, for a two-step lookup. Example: channel
     * "xyz" with no entry falls back to "default", but when the CloudTest flag is set both lookups
     * search "test", so the default entry cannot be reached.
     */
    public CloudConfigBean getCloudSettingConfig() {

        String gChannel = AppUtils.getChannel();
        if (AppUtils.isChinaChannel()) {
            gChannel = CHINA_CHANNEL_SYMBOL;
        }
        synchronized (mCloudSettingConfig) {
            CloudConfigBean cloudConfigBean = mCloudSettingConfig.getCloudConfigBeanByChannel(gChannel);
            if (cloudConfigBean == null) {
                cloudConfigBean = mCloudSettingConfig.getCloudConfigBeanByChannel(DEFULAT_CHANNEL);
            }
            return cloudConfigBean;
        }
    }

    /**
     * Looks up exactly the given channel, with no China mapping and no fallback to default,
     * although the CloudTest flag still forces "test".
     */
    public CloudConfigBean getCloudSettingConfigByChannel(String gChannel) {
        synchronized (mCloudSettingConfig) {
            return mCloudSettingConfig.getCloudConfigBeanByChannel(gChannel);
        }
    }


    /**
     * The URL fields are assigned only inside the constructor, so this getter and the rest below
     * return values fixed at the first getInstance call, including the last three, which are not
     * synchronized.
     */
    public synchronized String getCloudUpgradePopupSettingUrl() {
        return cloudUpgradePopupSettingUrl;
    }

    public synchronized String getCloudNotifySettingUrl() {
        return cloudNotifySettingUrl;
    }

    public synchronized String getCloudUpgradeSettingUrl() {
        return cloudUpgradeSettingUrl;
    }


    public synchronized String getVideoAblumClassifyRuleUrl() {
        return videoAblumClassifyRuleUrl;
    }

    public synchronized String getAudioAblumClassifyRuleUrl() {
        return audioAblumClassifyRuleUrl;
    }

    public synchronized String getCloudConfigUpdateSettingUrl() {
        return cloudConfigUpdateSettingUrl;
    }

    public synchronized String getCloudSettingVersionUrl() {
        return cloudSettingVersionUrl;
    }

    public synchronized String getCloudPopupSettingVersionUrl() {
        return cloudPopupSettingVersionUrl;
    }

    public String getCloudAppRecommendationUrl() {
        return cloudAppRecommendationUrl;
    }

    public String getCloudAppRecommendationVersionUrl() {
        return cloudAppRecommendationVersionUrl;
    }

    public String getCloudFeatureConfigUrl() {
        return cloudFeatureConfigUrl;
    }
}
