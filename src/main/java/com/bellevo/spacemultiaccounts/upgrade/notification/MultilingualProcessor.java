/*
 * Chooses the upgrade popup text bean for the device language from the settings parsed by
 * UpgradePopupJsonParser. getNewVersionExplainBeanBySystemLocale tries three keys in turn, from
 * the most specific to English, and each lookup is a linear scan in findByLanguage that returns
 * the first match.
 */
package com.bellevo.spacemultiaccounts.upgrade.notification;

import com.bellevo.spacemultiaccounts.upgrade.cloud.NewVersionExplainBean;
import com.bellevo.spacemultiaccounts.upgrade.cloud.PopupUpgradeSettings;
import com.bellevo.spacemultiaccounts.upgrade.cloud.UpgradePopupJsonParser;
import com.bellevo.spacemultiaccounts.upgrade.util.LogUtils;

import java.util.List;
import java.util.Locale;

/**
 * Picks the texts of the pulled upgrade popup setting that match the system language.
 */
public class MultilingualProcessor {
    private static final String TAG = "MultilingualProcessor";
    /**
     * This is the last key tried; when no bean carries it, the result is null.
     */
    private static final String DEFAULT_LANGUAGE = "en";

    private static MultilingualProcessor sInstance;

    private MultilingualProcessor() {
    }

    public static synchronized MultilingualProcessor getInstance() {
        if (sInstance == null) {
            sInstance = new MultilingualProcessor();
        }
        return sInstance;
    }

    /**
     * The bean whose language key is the system locale ("zh_CN"), else its language ("fr"), else
     * English; null when the popup setting is missing or holds none of these.
     */
    public NewVersionExplainBean getNewVersionExplainBeanBySystemLocale() {
        PopupUpgradeSettings settings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (settings == null || settings.getNewVersionExplain() == null) {
            return null;
        }
        List<NewVersionExplainBean> beans = settings.getNewVersionExplain();
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // With locale zh_CN the key is "zh_CN", then "zh", then "en". If the country is empty, the
        // first key becomes "zh_", which matches nothing, so the language alone decides.
        NewVersionExplainBean bean = findByLanguage(beans, language + "_" + locale.getCountry());
        if (bean == null) {
            bean = findByLanguage(beans, language);
        }
        if (bean == null) {
            LogUtils.LOGD(TAG, "no texts for " + locale + ", falling back to " + DEFAULT_LANGUAGE);
            bean = findByLanguage(beans, DEFAULT_LANGUAGE);
        }
        return bean;
    }

    private NewVersionExplainBean findByLanguage(List<NewVersionExplainBean> beans, String key) {
        for (NewVersionExplainBean bean : beans) {
            String language = bean != null ? bean.getLanguage() : null;
            // Null beans and beans without a language are skipped. '-' is turned into '_' and case
            // is ignored, so "zh-cn" matches "zh_CN". The first match in list order wins.
            if (language != null && language.replace('-', '_').equalsIgnoreCase(key)) {
                return bean;
            }
        }
        return null;
    }
}
