package com.bellevo.spacemultiaccounts.monitor;

/**
 * One account of a cloned app, as the sandbox reports it to the account monitor (ServiceMonitor).
 * Type 1 is the major account (the app's own, first account), type 2 the minor one.
 */
public class AccountInfo {

    public static final int TYPE_MAJOR = 1;

    /**
     * What happened to the account in the event that carried it: 1 added, 2 logged in, 3 removed.
     */
    public static final int ACTION_ADD = 1;
    public static final int ACTION_REMOVE = 3;

    private final String mPackageName;
    private final String mAccountName;
    private final String mAccountId;
    private final int mType;
    private final int mAction;
    private final String mIconFile;

    public AccountInfo(String packageName, String accountName, String accountId, int type) {
        this(packageName, accountName, accountId, type, ACTION_ADD, null);
    }

    public AccountInfo(String packageName, String accountName, String accountId, int type, int action, String iconFile) {
        mPackageName = packageName;
        mAccountName = accountName;
        mAccountId = accountId;
        mType = type;
        mAction = action;
        mIconFile = iconFile;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    /**
     * The name shown for the account; the same as the account name.
     */
    public String getName() {
        return mAccountName;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public int getType() {
        return mType;
    }

    public int getAction() {
        return mAction;
    }

    /**
     * The path of the account's icon file in the sandbox, or null when the event gave none.
     */
    public String getIconFile() {
        return mIconFile;
    }

    @Override
    public String toString() {
        return "AccountInfo{package=" + mPackageName + ", name=" + mAccountName + ", id=" + mAccountId
                + ", type=" + mType + ", action=" + mAction + ", iconFile=" + mIconFile + "}";
    }
}
