// Stand-in for the maker's sandbox host (com.jack.sandbox), the virtual engine that runs second
// copies ("clones") of device apps. This stand-in keeps the sandbox's installed set for real (a
// copy of the device app's package info per installed package, persisted in the app's
// SharedPreferences so a restart keeps it). "Starting" a clone records it as the top running
// activity and starts the device app's launch intent; killApp clears that record.
package com.jack.sandbox.pm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SandboxPackageManager {
    private static final String TAG = "SandboxPackageManager";
    private static final String STORE = "sandbox_installed_packages";

    private static SandboxPackageManager sInstance;

    private ActivityInfo mTopActivity;

    public static synchronized SandboxPackageManager getInstance() {
        if (sInstance == null) {
            sInstance = new SandboxPackageManager();
        }
        return sInstance;
    }

    private SandboxPackageManager() {
    }

    /** The host process of the real sandbox; here the sandbox lives in the calling process. */
    private static Context context() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    private static SharedPreferences store() {
        return context().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** The sandbox service is bound once the application runs. */
    public boolean isConnected() {
        try {
            return context() != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPackageInstalled(String packageName) throws RemoteException {
        return packageName != null && store().contains(packageName);
    }

    /** Copies the device app's package info into the sandbox. False when there is no such app. */
    public synchronized boolean installPackage(String packageName) throws RemoteException {
        PackageManager pm = context().getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "install failed, no device app " + packageName);
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", info.packageName);
            json.put("versionCode", info.versionCode);
            json.put("versionName", info.versionName);
            json.put("firstInstallTime", System.currentTimeMillis());
            if (info.applicationInfo != null) {
                json.put("label", String.valueOf(pm.getApplicationLabel(info.applicationInfo)));
                json.put("sourceDir", info.applicationInfo.sourceDir);
                json.put("flags", info.applicationInfo.flags);
            }
        } catch (JSONException e) {
            throw new RemoteException(e.toString());
        }
        store().edit().putString(packageName, json.toString()).commit();
        Log.d(TAG, "installed " + packageName);
        return true;
    }

    public synchronized void uninstallPackage(String packageName) throws RemoteException {
        killApp(packageName);
        store().edit().remove(packageName).commit();
        Log.d(TAG, "uninstalled " + packageName);
    }

    /**
     * Deletes the clone's data of one user (0 the first) kept by the sandbox. The stand-in's clones
     * keep no data, so there is nothing to delete.
     */
    public void clearAppData(String packageName, int userId) throws RemoteException {
        Log.d(TAG, "cleared data of " + packageName + " user " + userId);
    }

    public synchronized List<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
        List<PackageInfo> result = new ArrayList<PackageInfo>();
        for (String name : getInstalledPackages()) {
            PackageInfo info = toPackageInfo(store().getString(name, null));
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    public synchronized List<String> getInstalledPackages() throws RemoteException {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : store().getAll().entrySet()) {
            names.add(entry.getKey());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Starts the clone of an installed package for an account (null: its first account). The
     * stand-in records the clone as top activity and opens the device app.
     */
    public synchronized boolean launchApp(String packageName, String accountId) throws RemoteException {
        if (!isPackageInstalled(packageName)) {
            return false;
        }
        Context context = context();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        ActivityInfo top = new ActivityInfo();
        top.packageName = packageName;
        top.name = launch != null && launch.getComponent() != null
                ? launch.getComponent().getClassName() : packageName;
        mTopActivity = top;
        Log.d(TAG, "start " + packageName + " as account " + accountId);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
        return true;
    }

    public synchronized void killApp(String packageName) throws RemoteException {
        if (mTopActivity != null && mTopActivity.packageName.equals(packageName)) {
            mTopActivity = null;
        }
        Log.d(TAG, "killed " + packageName);
    }

    public synchronized ActivityInfo getTopRunningActivityInfo() throws RemoteException {
        return mTopActivity;
    }

    private static PackageInfo toPackageInfo(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            PackageInfo info = new PackageInfo();
            info.packageName = json.getString("packageName");
            info.versionCode = json.optInt("versionCode");
            info.versionName = json.optString("versionName", null);
            info.firstInstallTime = json.optLong("firstInstallTime");
            ApplicationInfo app = new ApplicationInfo();
            app.packageName = info.packageName;
            app.nonLocalizedLabel = json.optString("label", info.packageName);
            app.sourceDir = json.optString("sourceDir", null);
            app.flags = json.optInt("flags");
            info.applicationInfo = app;
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
