/*
 * Holds the single feature setting runServiceInForeground as an int, which stays 0 unless a parsed
 * value sets it.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

public class FeatureConfigBean {
    private int runServiceInForeground = 0;

    public int getRunServiceInForeground() {
        return runServiceInForeground;
    }

    public void setRunServiceInForeground(int runServiceInForeground) {
        this.runServiceInForeground = runServiceInForeground;
    }
}
