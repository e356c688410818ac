/*
 * Models the app recommendation version file as one nested VersionItemBean holding an MD5 string,
 * which getRecommendationVersion exposes as the version value.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

public class AppRecommendationVersionBean {

    private VersionItemBean cloud_app_recommendation;

    public VersionItemBean getCloud_app_recommendation() {
        return cloud_app_recommendation;
    }

    public void setCloud_app_recommendation(VersionItemBean cloud_app_recommendation) {
        this.cloud_app_recommendation = cloud_app_recommendation;
    }

    public String getRecommendationVersion() {
        // Returns null when the nested item is absent, and AppRecommendationVersionJsonParser then
        // reports no change.
        return cloud_app_recommendation != null ? cloud_app_recommendation.getMD5() : null;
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
