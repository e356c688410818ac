package com.bellevo.spacemultiaccounts.upgrade.cloud;

/**
 * One language's texts of the upgrade popup (an element of PopupUpgradeSettings'
 * newVersionExplain): the language key (such as "en", "fr" or "zh_CN") and the three lines that
 * describe the new version.
 */
public class NewVersionExplainBean {
    private String language;
    private String exampleA;
    private String exampleB;
    private String exampleC;

    public String getLanguage() {
        return language;
    }

    public String getExampleA() {
        return exampleA;
    }

    public String getExampleB() {
        return exampleB;
    }

    public String getExampleC() {
        return exampleC;
    }
}
