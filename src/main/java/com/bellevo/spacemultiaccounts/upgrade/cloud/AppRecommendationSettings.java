/*
 * Top-level object of the app recommendation JSON: one list of AppRecommendationBean entries,
 * returned and replaced as a whole.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import java.util.List;

public class AppRecommendationSettings {
    private List<AppRecommendationBean> app_recommendation;

    public List<AppRecommendationBean> getApp_recommendation() {
        return app_recommendation;
    }

    public void setApp_recommendation(List<AppRecommendationBean> app_recommendation) {
        this.app_recommendation = app_recommendation;
    }
}
