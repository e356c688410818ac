package com.bellevo.spacemultiaccounts.utils;

import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.monitor.AccountInfo;
import com.bellevo.spacemultiaccounts.monitor.ServiceMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of a package as the account monitor recorded them, and the names shown for them.
 */
public class AccountUtils {

    /** A copy of the package's recorded accounts; callers may change it. */
    public static List<AccountInfo> getAccounts(String pkg) {
        return new ArrayList<AccountInfo>(ServiceMonitor.getAccounts(pkg));
    }

    public static int getAccountCount(String pkg) {
        return ServiceMonitor.getAccounts(pkg).size();
    }

    public static List<String> getAccountNames(String pkg) {
        List<String> names = new ArrayList<String>();
        for (AccountInfo info : ServiceMonitor.getAccounts(pkg)) {
            names.add(info.getAccountName());
        }
        return names;
    }

    /** The ids of the package's accounts (its users in the sandbox). */
    public static List<String> getUserList(String pkg) {
        List<String> ids = new ArrayList<String>();
        for (AccountInfo info : ServiceMonitor.getAccounts(pkg)) {
            ids.add(info.getAccountId());
        }
        return ids;
    }

    /** The shown part of an account name: an e-mail address without its domain. */
    public static String getDisplayName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int at = name.indexOf('@');
        return at > 0 ? name.substring(0, at) : name;
    }

    /** The nickname of an account that has none: "Account" and the id's last four characters. */
    public static String getDefaultNickname(String userId) {
        String id = userId == null ? "" : userId;
        String tail = id.length() > 4 ? id.substring(id.length() - 4) : id;
        return ResourceUtils.getString(R.string.default_nickname, tail);
    }

    /** The upper-case first letter of the account's shown name, or "" for an empty id. */
    public static String getNameLetter(String userId) {
        String name = getDisplayName(userId);
        if (name.isEmpty()) {
            return "";
        }
        return name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
    }
}
