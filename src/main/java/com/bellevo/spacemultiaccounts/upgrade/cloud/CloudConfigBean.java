/*
 * Holds one channel's entry from the local cloud setting config: a channel key plus a set of URL
 * strings, all null until set. CloudSettingConfig picks an entry by comparing the requested
 * channel with getChannel. CloudSettingConfigManager copies each URL into its own fields once at
 * construction, so setting a URL on the bean later does not change what the manager returns.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

public class CloudConfigBean {
    /**
     * Compared with String.equals, so matching is case-sensitive and a null channel never matches.
     */
    private String channel = null;
    /**
     * Each URL field here is read once by CloudSettingConfigManager.initUrl and returned by the
     * manager getter of the matching name; a null here leaves the manager's copy null.
     */
    private String cloud_notify_setting_url = null;
    private String cloud_upgrade_setting_url = null;
    private String video_ablum_classify_rule_url = null;
    private String audio_ablum_classify_rule_url = null;
    private String cloud_config_update_setting_url = null;
    private String cloud_upgrade_popup_setting_url = null;
    private String cloud_setting_version_url = null;
    private String cloud_popup_setting_version_url = null;
    private String cloud_app_recommendation_version_url = null;
    private String cloud_app_recommendation_url = null;
    private String cloud_feature_config_url = null;

    /**
     * Entries are searched in list order, so when two entries share a channel only the first one
     * is ever returned.
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Only assigns, with no trimming or checks; an entry whose channel is empty can never be
     * returned, because an empty request is rejected before the search.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCloud_notify_setting_url() {
        return cloud_notify_setting_url;
    }

    public void setCloud_notify_setting_url(String cloud_notify_setting_url) {
        this.cloud_notify_setting_url = cloud_notify_setting_url;
    }

    public String getCloud_upgrade_setting_url() {
        return cloud_upgrade_setting_url;
    }

    public void setCloud_upgrade_setting_url(String cloud_upgrade_setting_url) {
        this.cloud_upgrade_setting_url = cloud_upgrade_setting_url;
    }

    public String getVideo_ablum_classify_rule_url() {
        return video_ablum_classify_rule_url;
    }

    public void setVideo_ablum_classify_rule_url(String video_ablum_classify_rule_url) {
        this.video_ablum_classify_rule_url = video_ablum_classify_rule_url;
    }

    public String getAudio_ablum_classify_rule_url() {
        return audio_ablum_classify_rule_url;
    }

    public void setAudio_ablum_classify_rule_url(String audio_ablum_classify_rule_url) {
        this.audio_ablum_classify_rule_url = audio_ablum_classify_rule_url;
    }

    public String getCloud_config_update_setting_url() {
        return cloud_config_update_setting_url;
    }

    public void setCloud_config_update_setting_url(String cloud_config_update_setting_url) {
        this.cloud_config_update_setting_url = cloud_config_update_setting_url;
    }

    public String getCloud_upgrade_popup_setting_url() {
        return cloud_upgrade_popup_setting_url;
    }

    public void setCloud_upgrade_popup_setting_url(String cloud_upgrade_popup_setting_url) {
        this.cloud_upgrade_popup_setting_url = cloud_upgrade_popup_setting_url;
    }

    public String getCloud_setting_version_url() {
        return cloud_setting_version_url;
    }

    public void setCloud_setting_version_url(String cloud_setting_version_url) {
        this.cloud_setting_version_url = cloud_setting_version_url;
    }

    public String getCloud_popup_setting_version_url() {
        return cloud_popup_setting_version_url;
    }

    public void setCloud_popup_setting_version_url(String cloud_popup_setting_version_url) {
        this.cloud_popup_setting_version_url = cloud_popup_setting_version_url;
    }

    /**
     * The accessor names follow the field names exactly, underscores included, and initUrl calls
     * them by these names.
     */
    public String getCloud_app_recommendation_version_url() {
        return cloud_app_recommendation_version_url;
    }

    public void setCloud_app_recommendation_version_url(String cloud_app_recommendation_version_url) {
        this.cloud_app_recommendation_version_url = cloud_app_recommendation_version_url;
    }

    public String getCloud_app_recommendation_url() {
        return cloud_app_recommendation_url;
    }

    public void setCloud_app_recommendation_url(String cloud_app_recommendation_url) {
        this.cloud_app_recommendation_url = cloud_app_recommendation_url;
    }

    public String getCloud_feature_config_url() {
        return cloud_feature_config_url;
    }

    public void setCloud_feature_config_url(String cloud_feature_config_url) {
        this.cloud_feature_config_url = cloud_feature_config_url;
    }
}
