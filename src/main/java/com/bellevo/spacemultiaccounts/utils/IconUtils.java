package com.bellevo.spacemultiaccounts.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bellevo.spacemultiaccounts.LaunchDelegateActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.jack.sandbox.pm.SandboxPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The clones' side of a package: whether it is installed in the sandbox, installing and starting
 * it there, and the icons and shortcuts that stand for it.
 */
public class IconUtils {
    private static final String TAG = LogUtils2.getTag(IconUtils.class);

    /** The package is installed in the sandbox. */
    public static boolean isInstalled(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            return SandboxPackageManager.getInstance().isPackageInstalled(pkg);
        } catch (RemoteException e) {
            LogUtils2.log(TAG, "sandbox query failed: " + e);
            return false;
        }
    }

    /** Installs the device app into the sandbox; false when that failed. */
    public static boolean install(String pkg) {
        try {
            boolean installed = SandboxPackageManager.getInstance().installPackage(pkg);
            LogUtils2.log(TAG, "install " + pkg + ": " + installed);
            return installed;
        } catch (RemoteException e) {
            LogUtils2.log(TAG, "install " + pkg + " failed: " + e);
            return false;
        }
    }

    /** A device app that is not yet in the sandbox. */
    public static boolean canInstall(String pkg) {
        return AppCloneManager.getInstance().getPackageInfo(pkg) != null && !isInstalled(pkg);
    }

    /** The packages installed in the sandbox. */
    public static List<PackageInfo> getInstalledPackages() {
        try {
            return SandboxPackageManager.getInstance().getInstalledPackages(0);
        } catch (RemoteException e) {
            LogUtils2.log(TAG, "sandbox query failed: " + e);
            return new ArrayList<PackageInfo>();
        }
    }

    /**
     * Starts the clone of pkg in the sandbox for the account (null: its first account). With
     * announce set, the launch is broadcast ("action_launching_plugin_app"), which clears the
     * clone's notification badge. source tells which screen started it.
     */
    public static boolean launchApp(String pkg, String accountId, boolean announce, int source) {
        LogUtils2.log(TAG, "launch " + pkg + " account " + accountId + " from source " + source);
        boolean started;
        try {
            started = SandboxPackageManager.getInstance().launchApp(pkg, accountId);
        } catch (RemoteException e) {
            LogUtils2.log(TAG, "launch " + pkg + " failed: " + e);
            started = false;
        }
        if (started && announce) {
            Intent intent = new Intent("action_launching_plugin_app", Uri.parse("package://" + pkg));
            AppUtils.getContext().sendBroadcast(intent);
        }
        return started;
    }

    /**
     * Switches to one account of pkg from the account window: the minor account runs as the clone
     * in the sandbox, the major one is the device app itself. The jump flag keeps the window from
     * showing again for this entry.
     */
    public static boolean switchAccount(String pkg, String accountId, boolean isMinor, int source) {
        PrefUtils.putBoolean("key_jump_from_cmx", true);
        if (isMinor) {
            return launchApp(pkg, accountId, true, source);
        }
        LogUtils2.log(TAG, "start device app " + pkg + " from source " + source);
        Context context = AppUtils.getContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
        return true;
    }

    /** The device app's icon, drawn at size x size px; the default app icon when it has none. */
    public static Bitmap getAppIcon(String pkg, int size) {
        Drawable icon = AppUtils.getIcon(pkg);
        if (icon == null) {
            icon = AppUtils.getContext().getPackageManager().getDefaultActivityIcon();
        }
        int px = Math.max(1, size);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, px, px);
        icon.draw(canvas);
        return bitmap;
    }

    /** The device app's version code, or -1 when it is not installed. */
    public static long getVersionCode(String pkg) {
        PackageInfo info = AppCloneManager.getInstance().getPackageInfo(pkg);
        return info == null ? -1 : info.versionCode;
    }

    /** The suggestion popup is offered for configured apps that are on the device. */
    public static boolean isPopupSupported(String pkg) {
        return AppCloneManager.getInstance().getAppConfigs().containsKey(pkg)
                && !AppCloneManager.isAppHidden(pkg)
                && AppCloneManager.getInstance().getPackageInfo(pkg) != null;
    }

    /**
     * Sends the clone's home-screen shortcut again, with the icon in oldIconFile when that file
     * exists, else the app icon. With replace set, the shortcut of the same name is removed first.
     */
    public static void updateIcon(String pkg, String oldIconFile, boolean replace, int source) {
        Context context = AppUtils.getContext();
        String name = context.getString(R.string.app_shortcut_prefix) + AppUtils.getAppLabel(pkg)
                + context.getString(R.string.app_shortcut_suffix);
        Intent target = new Intent(Intent.ACTION_MAIN);
        target.putExtra("key_appclone_package_name", pkg);
        target.setClassName(context.getPackageName(), LaunchDelegateActivity.class.getName());

        if (replace) {
            Intent remove = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            remove.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            remove.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
            context.sendBroadcast(remove);
        }

        int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        Bitmap icon = null;
        if (!TextUtils.isEmpty(oldIconFile) && new File(oldIconFile).exists()) {
            Bitmap decoded = BitmapFactory.decodeFile(oldIconFile);
            if (decoded != null) {
                icon = Bitmap.createScaledBitmap(decoded, size, size, true);
            }
        }
        if (icon == null) {
            icon = getAppIcon(pkg, size);
        }
        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        add.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        add.putExtra("duplicate", false);
        context.sendBroadcast(add);
        LogUtils2.log(TAG, "shortcut icon of " + pkg + " sent again (source " + source + ")");
    }
}
