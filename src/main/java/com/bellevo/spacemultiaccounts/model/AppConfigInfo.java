package com.bellevo.spacemultiaccounts.model;

/**
 * One app of the bundled app config (assets/app_config.json).
 */
public class AppConfigInfo {
    public String pkgName;
    /** "Hot" for the clone grid, or a private tag such as "Private_Browser". */
    public String appTag;
    /** 2: the accounts' avatars are downloaded; 1: avatars shown when present; 0: none. */
    public int avatarState;
    /** The app's small icon, relative to the assets folder. */
    public String iconPath;

    public AppConfigInfo(String pkgName, String appTag, int avatarState, String iconPath) {
        this.pkgName = pkgName;
        this.appTag = appTag;
        this.avatarState = avatarState;
        this.iconPath = iconPath;
    }
}
