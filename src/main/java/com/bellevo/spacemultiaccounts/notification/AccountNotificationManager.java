/*
 * Keeps one ongoing status-bar notification per cloned app, showing its major and its type-2
 * account side by side, each slot opening the account switch screen when tapped. Broadcasts,
 * account monitor callbacks and a delayed startup sync all call fetchAccountIcon. That method
 * loads avatars on a private worker thread and caches them per package, together with a bitmask of
 * which slots hold real downloads. It then calls refreshNotification, which rebuilds the
 * RemoteViews and notifies on the main handler. Cancels also run on the main handler, keyed by a
 * per-package id kept in preferences. onDestroy undoes registrations and stops the worker.
 */
package com.bellevo.spacemultiaccounts.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jack.common.statistics.StatisticsAgent;
import com.jack.sandbox.pm.SandboxPackageManager;
import com.bellevo.spacemultiaccounts.AppManager;
import com.bellevo.spacemultiaccounts.AvatarDownloadTask;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.application.AppCloneManager;
import com.bellevo.spacemultiaccounts.model.AppConfigInfo;
import com.bellevo.spacemultiaccounts.monitor.AccountChangeListener;
import com.bellevo.spacemultiaccounts.monitor.AccountInfo;
import com.bellevo.spacemultiaccounts.monitor.Monitor;
import com.bellevo.spacemultiaccounts.monitor.MonitorFactory;
import com.bellevo.spacemultiaccounts.monitor.MonitorListener;
import com.bellevo.spacemultiaccounts.ui.CircleTransform;
import com.bellevo.spacemultiaccounts.ui.activity.AccountSwitchActivity;
import com.bellevo.spacemultiaccounts.utils.AccountUtils;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.IconUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.PrefUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A single instance owns a worker thread, a registered receiver and monitor listeners, so
 * onDestroy has to be called to release them.
 */
public class AccountNotificationManager {
  private static final String TAG = LogUtils2.getTag(AccountNotificationManager.class);

  /**
   * Fallback bitmaps used for unsupported packages in fetchAccountIcon; they are static, so each
   * new instance's constructor replaces them with freshly scaled copies.
   */
  private static Bitmap majorDefaultIcon = null;
  private static Bitmap minorDefaultIcon = null;

  private Context context = null;
  private NotificationManagerCompat notificationManager = null;
  /**
   * One builder serves every package; refreshNotification sets its content view just before
   * sendNotification calls build().
   */
  private NotificationCompat.Builder builder = null;

  /**
   * Per package, a two-slot array: index 0 holds the major account icon and index 1 the type-2
   * icon. It is written by fetchAccountIcon on the worker thread and read by getAccountIcon on the
   * main handler.
   */
  private HashMap<String, Bitmap[]> accountIcons = null;
  // bit 0x01: major account icon downloaded, bit 0x02: minor account icon downloaded
  private HashMap<String, Integer> accountIconFlags = null;
  /**
   * Guards only the creation of a package's array in accountIcons.
   */
  private final Object iconLock = new Object();
  /**
   * RemoteViews being assembled per package; refreshNotification adds an entry and removes it
   * again at the end, so each refresh starts from a freshly inflated layout.
   */
  private HashMap<String, RemoteViews> remoteViewsMap = null;
  private String pendingPackage = null;

  /**
   * Packages whose notification was posted and not yet cancelled.
   */
  private ArrayList<String> notifiedPackages;

  /**
   * Supplied by the caller; all RemoteViews building, notify and cancel work is posted here, while
   * workerHandler runs the blocking icon loads.
   */
  private Handler mainHandler = null;
  private Handler workerHandler = null;

  /**
   * The exact listener instances handed to the monitor, kept so onDestroy can remove them.
   */
  private HashMap<String, MonitorListener> accountCallbacks;

  /**
   * Clear actions lead to cancels, and refresh and badge actions lead to rebuilds. The
   * refresh-style actions skip packages AppCloneManager reports as excluded, but an empty package
   * name passes that check.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.secondaccount.intent.action.ClearApp".equals(intent.getAction())) {
        LogUtils2.log(TAG, "disabled from home page");
        String clone_pkg = intent.getStringExtra("key_appclone_package_name");
        // cancelNotification ignores an id of 0, which getNotifyId returns when none was ever
        // stored.
        cancelNotification(
            getNotifyId(clone_pkg), clone_pkg);
      } else if ("com.secondaccount.intent.action.ClearAll".equals(intent.getAction())) {
        LogUtils2.log(TAG, "clear all notifications");
        cancelAll();
      } else if ("com.secondaccount.intent.action.RefreshApp".equals(intent.getAction())) {
        String clone_pkg = intent.getStringExtra("key_appclone_package_name");
        LogUtils2.log(TAG, "enabled from home page: " + clone_pkg);
        if (TextUtils.isEmpty(clone_pkg) || !AppCloneManager.getInstance().isExcluded(clone_pkg)) {
          // The fetch ends by calling refreshNotification, so this also redraws the notification.
          fetchAccountIcon(clone_pkg);
        }
      } else if ("com.secondaccount.intent.action.RefreshAll".equals(intent.getAction())) {
        LogUtils2.log(TAG, "start home page: refresh all");
        refreshAll();
      } else if ("action_show_notification_badge".equals(intent.getAction())) {
        String packageName = intent.getStringExtra("extra_package_name");
        LogUtils2.log(TAG, "show notification badge for " + packageName);
        if (TextUtils.isEmpty(packageName) || !AppCloneManager.getInstance().isExcluded(packageName)) {
          // Showing and dismissing a badge both just rebuild the notification; updateAccountView
          // reads the badge state from preferences.
          refreshNotification(packageName);
        }
      } else if ("action_dismiss_notification_badge".equals(intent.getAction())) {
        String packageName = intent.getStringExtra("extra_package_name");
        LogUtils2.log(TAG, "dismiss notification badge for " + packageName);
        if (TextUtils.isEmpty(packageName) || !AppCloneManager.getInstance().isExcluded(packageName)) {
          refreshNotification(packageName);
        }
      }
    }
  };

  /**
   * The handler passed in becomes mainHandler and must stay alive as long as this manager.
   */
  public AccountNotificationManager(Handler handler) {
    context = AppUtils.getContext();
    notificationManager = NotificationManagerCompat.from(context);
    builder = new NotificationCompat.Builder(context);
    accountCallbacks = new HashMap<>();

    mainHandler = handler;

    // Worker thread for synchronous network icon loads; its looper is quit in onDestroy.
    HandlerThread thread = new HandlerThread("cm worker");
    thread.start();
    workerHandler = new Handler(thread.getLooper());

    accountIcons = new HashMap<>();
    accountIconFlags = new HashMap<>();
    notifiedPackages = new ArrayList<>();

    remoteViewsMap = new HashMap<>();

    // Both defaults are scaled to the account icon diameter, truncated to int (a dimension of 40.5
    // px gives a 40×40 bitmap).
    Bitmap major_default_icon =
        AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(context.getResources(), R.drawable.major_default, null));
    int iconWidth = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
    majorDefaultIcon =
        Bitmap.createScaledBitmap(major_default_icon, iconWidth, iconWidth, true);
    Bitmap minor_default_icon =
        AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(context.getResources(), R.drawable.minor_default, null));
    iconWidth = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
    minorDefaultIcon =
        Bitmap.createScaledBitmap(minor_default_icon, iconWidth, iconWidth, true);

    // One callback is registered per configured app and null entries are skipped; without a
    // monitor, no callbacks are registered at all.
    Monitor monitor = MonitorFactory.getMonitor(Monitor.MODE_BIND_SERVICE);
    if (monitor != null) {
      List<AppConfigInfo> list = AppCloneManager.getInstance().getAppConfigList();
      for (AppConfigInfo info : list) {
        if (info != null) {
          AccountMonitorCallback callback = new AccountMonitorCallback();
          monitor.addPackage(info.pkgName);
          monitor.addListener(info.pkgName, callback);
          accountCallbacks.put(info.pkgName, callback);

          LogUtils2.log(TAG, "register account monitor callback: " + info.pkgName);
        }
      }
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.secondaccount.intent.action.ClearApp");
    filter.addAction("com.secondaccount.intent.action.ClearAll");
    filter.addAction("com.secondaccount.intent.action.RefreshApp");
    filter.addAction("com.secondaccount.intent.action.RefreshAll");
    filter.addAction("action_show_notification_badge");
    filter.addAction("action_dismiss_notification_badge");
    // Unregistered in onDestroy.
    context.registerReceiver(receiver, filter);

    // The first full sync runs three seconds after construction, on the main handler.
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        syncNotifications();
      }
    }, 3000);
  }

  /**
   * The preference gates run on the calling thread; the build itself runs on the main handler,
   * where the account list is re-read so it reflects state at that moment.
   */
  private void refreshNotification(final String packageName) {
    if (!PrefUtils.canShowNotification(packageName)) {
      return;
    }

    if (!isNotifyBarEnabled(packageName)) {
      return;
    }

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        List<AccountInfo> list = AccountUtils.getAccounts(packageName);
        // For unsupported packages the real accounts are replaced by a placeholder major and a
        // placeholder type-2 account, so both slots still get filled (with the app icon, in
        // updateAccountView).
        if (AppCloneManager.getInstance().getUnsupportedPackages().contains(packageName)
            || !PrefUtils.isAccountSupported(packageName)) {
          list.clear();
          list.add(new AccountInfo(packageName, "", "", AccountInfo.TYPE_MAJOR));
          list.add(new AccountInfo(packageName, "", "", 2));
        }
        for (AccountInfo accountInfo : list) {
          LogUtils2.log(TAG, "account list: " + accountInfo.getPackageName() + ": " + accountInfo.toString());
        }

        // At least two accounts are needed to show the bar; with fewer, the package's notification
        // is cancelled instead.
        if (list.size() >= 2) {
          String app = list.get(0).getPackageName();
          // The id is created and persisted on first show, so later cancels can find it.
          int notifyId = getOrCreateNotifyId(app);
          if (getRemoteViews(app) == null) {
            RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.notification_bar_layout);
            builder.setContent(view).setOngoing(true).setSmallIcon(R.drawable.statusbar_icon_24);

            remoteViewsMap.put(app, view);
          }

          // Bit 0x01 is set once a major account is placed and 0x02 once a type-2 account is; only
          // the first of each type is used. Two type-2 accounts and no major give mode 2, so
          // nothing is sent.
          int mode = 0;
          for (AccountInfo info : list) {
            if (AccountInfo.TYPE_MAJOR == info.getType()) {
              updateAccountView(0, info);
              mode |= 0x01;
              LogUtils2.log(TAG, "find major account");
              break;
            }
          }
          for (AccountInfo info : list) {
            if (2 == info.getType()) {
              updateAccountView(1, info);
              mode |= 0x02;
              LogUtils2.log(TAG, "find minor account");
              break;
            }
          }

          if (mode == 3) {
            updateRemoteViewLabels(list.get(0).getPackageName());
            sendNotification(notifyId, list.get(0));
          }

          // Dropping the view makes the next refresh inflate a new layout and call setContent
          // again.
          if (getRemoteViews(app) != null) {
            remoteViewsMap.remove(app);
          }
        } else {
          cancelNotification(getNotifyId(packageName), packageName);
        }
      }
    });
  }

  /**
   * Only queues icon fetches; each fetch rebuilds its own package's notification when it finishes.
   */
  public void refreshAll() {
    List<String> allClonePackages = PrefUtils.getCloneApps();
    for (String clone_pkg : allClonePackages) {
      if (isNotifyBarEnabled(clone_pkg)) {
        fetchAccountIcon(clone_pkg);
      }
    }
  }

  /**
   * Reconciles notifications with the sandbox's installed packages. A cloned app that is installed
   * and has the bar enabled is fetched and refreshed; any other is cancelled. An empty install
   * list or clone list cancels everything.
   */
  public void syncNotifications() {
    try {
      // A RemoteException from this call is caught below and the sync is abandoned.
      List<String> installList = SandboxPackageManager.getInstance().getInstalledPackages();
      if (installList != null && installList.size() > 0) {
        List<String> clonedApps = PrefUtils.getCloneApps();
        if (clonedApps != null && clonedApps.size() > 0) {
          for (String clone_pkg : clonedApps) {
            if (!TextUtils.isEmpty(clone_pkg)) {
              if (installList != null && installList.contains(clone_pkg)
                  && isNotifyBarEnabled(clone_pkg)) {
                fetchAccountIcon(clone_pkg);
              } else {
                cancelNotification(getNotifyId(clone_pkg), clone_pkg);
              }
            }
          }
        } else {
          cancelAll();
        }
      } else {
        cancelAll();
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Expects refreshNotification to have stored a RemoteViews for packageName before this runs.
   */
  private void updateRemoteViewLabels(String packageName) {
    if (packageName != null) {
      String language = context.getResources().getConfiguration().locale.getLanguage();
      LogUtils2.log(TAG, "language: " + language);
      // Languages ending in "en" get the English tag. "zh" with country TW or HK also gets the
      // English tag, and any other "zh" gets the Chinese one. Other languages leave the cover
      // image as the layout set it.
      if (language.endsWith("en")) {
        getRemoteViews(packageName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_en);
      } else if (language.endsWith("zh")) {
        if (Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("HK")) {
          getRemoteViews(packageName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_en);
        } else {
          getRemoteViews(packageName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_cn);
        }
      }

      getRemoteViews(packageName).setTextViewText(R.id.text_on_notify_bar, context.getString(R.string.title_on_notify_bar));
      int width = (int) context.getResources().getDimension(R.dimen.notify_bar_app_icon_diameter);
      int height = (int) context.getResources().getDimension(R.dimen.notify_bar_app_icon_diameter);
      // The same app icon is drawn over both account slots.
      Bitmap icon = IconUtils.getAppIcon(packageName, width);
      if (icon != null) {
        getRemoteViews(packageName).setImageViewBitmap(R.id.app_icon_on_major, icon);
        getRemoteViews(packageName).setImageViewBitmap(R.id.app_icon_on_minor, icon);
        LogUtils2.log(TAG, "app icon bitmap width: " + icon.getWidth() + ", " + width + ", " + height);
      }
    }

    Intent intent = new Intent(context, AccountSwitchActivity.class);
    intent.putExtra("app_name", packageName);
    intent.putExtra("ClickAccountIcon", -1);
    // Pending intents that differ only in extras count as the same, so this one uses request code
    // id - 1. That keeps it apart from the slot intents at id + 0 and id + 1 built in
    // updateAccountView.
    PendingIntent contentIntent = PendingIntent.getActivity(context, getNotifyId(packageName) - 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    getRemoteViews(packageName).setOnClickPendingIntent(R.id.navigation_root_on_notify_bar, contentIntent);
  }

  /**
   * Returns 0 when no id was stored; callers treat 0 as no notification.
   */
  private int getNotifyId(String packageName) {
    return PrefUtils.getInt(packageName + "_notify_id", 0);
  }

  private int getOrCreateNotifyId(String packageName) {
    int notifyId = getNotifyId(packageName);
    if (notifyId == 0) {     // not found
      notifyId = PrefUtils.getInt(packageName + "_notify_id", 0);
      if (notifyId == 0) {
        // New ids come from the current time cast to int and made non-negative; a low 32-bit value
        // of -5 gives id 5.
        notifyId = Math.abs((int) System.currentTimeMillis());
        PrefUtils.putInt(packageName + "_notify_id", notifyId);
      }
    }
    return notifyId;
  }

  /**
   * Returns null until a fetch has filled the package's array, or for any account type other than
   * major or 2.
   */
  private Bitmap getAccountIcon(AccountInfo info) {
    Bitmap icon = null;
    String packageName = info.getPackageName();
    if (accountIcons.containsKey(packageName)) {
      if (info.getType() == AccountInfo.TYPE_MAJOR) {
        icon = accountIcons.get(packageName)[0];
        LogUtils2.log(TAG, packageName + " get icon: " + icon);
      } else if (info.getType() == 2) {
        icon = accountIcons.get(packageName)[1];
        LogUtils2.log(TAG, packageName + " get icon: " + icon);
      }
      LogUtils2.log(TAG, "account icon bitmap width: " + (icon != null ? icon.getWidth() : null));
    }
    return icon;
  }

  private RemoteViews getRemoteViews(String packageName) {
    return remoteViewsMap.get(packageName);
  }

  /**
   * Mode 0 fills the first (major) slot and any other value the second. Each slot's pending intent
   * uses request code notifyId + mode, so each opens the switch activity with its own account
   * name.
   */
  private void updateAccountView(int mode, AccountInfo info) {
    RemoteViews root_view = getRemoteViews(info.getPackageName());

    Intent intent = new Intent(context, AccountSwitchActivity.class);
    intent.putExtra("ClickAccountIcon", mode);
    intent.putExtra("app_name", info.getPackageName());
    intent.putExtra("account_name", info.getAccountName());
    PendingIntent contentIntent = PendingIntent.getActivity(context, getNotifyId(info.getPackageName()) + mode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    LogUtils2.log(TAG, "create remote view: " + info.getPackageName() + ": " + mode + ", name: " + info.getAccountName());
    int iconWidth = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
    Bitmap app_icon = IconUtils.getAppIcon(info.getPackageName(), iconWidth);
    int labelId, iconId, defaultIconId, rootId;
    boolean hasImage;
    if (mode == 0) {
      labelId = R.id.first_account_name;
      iconId = R.id.first_account_icon;
      defaultIconId = R.drawable.avatar_circle;
      rootId = R.id.first_account_root;
      // hasImage comes from the download bitmask, so an app-icon fallback stored in accountIcons
      // is not treated as an avatar.
      hasImage = accountIconFlags.get(info.getPackageName()) != null
          ? (accountIconFlags.get(info.getPackageName()) & 0x01) > 0
          : false;
    } else {
      labelId = R.id.second_account_name;
      iconId = R.id.second_account_icon;
      defaultIconId = R.drawable.avatar_circle_white;
      rootId = R.id.second_account_root;
      hasImage = accountIconFlags.get(info.getPackageName()) != null
          ? (accountIconFlags.get(info.getPackageName()) & 0x02) > 0
          : false;
    }

    String label = AccountUtils.getDisplayName(info.getAccountName());
    Bitmap icon = getAccountIcon(info);

    // The slot is drawn by priority. An unsupported package shows the app icon with labels hidden.
    // Otherwise a downloaded avatar is shown, then the display name over a default circle, and
    // last the app icon.
    if (AppCloneManager.getInstance().getUnsupportedPackages().contains(info.getPackageName())
        || !PrefUtils.isAccountSupported(info.getPackageName())) {
      root_view.setImageViewBitmap(iconId, app_icon);
      root_view.setViewVisibility(labelId, View.GONE);
      root_view.setViewVisibility(R.id.app_icon_on_major, View.GONE);
      root_view.setViewVisibility(R.id.app_icon_on_minor, View.GONE);
    } else if (icon != null && hasImage) {
      root_view.setViewVisibility(labelId, View.GONE);
      root_view.setImageViewBitmap(iconId, icon);
    } else if (!TextUtils.isEmpty(label)) {
      root_view.setTextViewText(labelId, label);
      root_view.setImageViewResource(iconId, defaultIconId);
      root_view.setViewVisibility(labelId, View.VISIBLE);
    } else {
      root_view.setViewVisibility(labelId, View.GONE);
      root_view.setImageViewBitmap(iconId, app_icon);
    }

    // The badge belongs to the second account's view and is set from the same preference on both
    // slot calls.
    if (PrefUtils.hasNotificationBadge(info.getPackageName())) {
      root_view.setViewVisibility(R.id.second_account_icon_badge, View.VISIBLE);
    } else {
      root_view.setViewVisibility(R.id.second_account_icon_badge, View.INVISIBLE);
    }

    root_view.setOnClickPendingIntent(rootId, contentIntent);
  }

  public void sendNotification(int notifyId, AccountInfo info) {
    LogUtils2.log(TAG, "send notification: " + notifyId);
    // Built from the shared builder, so the content view set last in refreshNotification is the
    // one shown.
    final Notification notification = builder.build();
    // Flags are set to FLAG_NO_CLEAR alone, so the clear-all action in the shade does not remove
    // it.
    notification.flags = Notification.FLAG_NO_CLEAR;
    notification.priority = Notification.PRIORITY_MAX;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      notification.visibility = Notification.VISIBILITY_PUBLIC;
    }
    notification.when = System.currentTimeMillis();

    try {
      // A failing notify is only logged, and the package is then not recorded in notifiedPackages.
      notificationManager.notify(notifyId, notification);

      if (!notifiedPackages.contains(info.getPackageName())) {
        notifiedPackages.add(info.getPackageName());
      }
    } catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Runs on the worker thread. Every run that passes the enabled check ends in
   * refreshNotification, which hands the rebuild to the main handler.
   */
  private void fetchAccountIcon(final String packageName) {
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!isNotifyBarEnabled(packageName)) {
          return;
        }

        List<AccountInfo> list = AccountUtils.getAccounts(packageName);
        synchronized (iconLock) {
          if (!accountIcons.containsKey(packageName)) {
            accountIcons.put(packageName, new Bitmap[2]);
          }
        }

        LogUtils2.log(TAG, "try to fetch the account icon");
        for (AccountInfo info : list) {
          Drawable default_icon = ResourcesCompat.getDrawable(context.getResources(),
              info.getType() == AccountInfo.TYPE_MAJOR
                  ? R.drawable.major_default
                  : R.drawable.minor_default,
              null);

          // Unsupported packages skip the download and take the static default bitmaps, leaving
          // their flag bits unchanged.
          if (AppCloneManager.getInstance().getUnsupportedPackages().contains(info.getPackageName())) {
            if (info.getType() == AccountInfo.TYPE_MAJOR) {
              accountIcons.get(packageName)[0] = majorDefaultIcon;
            } else if (info.getType() == 2) {
              accountIcons.get(packageName)[1] = minorDefaultIcon;
            }
            continue;
          }

          Bitmap icon = null;
          String account_icon = PrefUtils.getAccountIconUrl(packageName, info.getAccountName());
          if (!TextUtils.isEmpty(account_icon)) {
            // Picasso's get() loads synchronously, which is why this runs on the worker thread.
            // There are up to three attempts: the loop stops at the first non-null bitmap, and an
            // exception moves on to the next try.
            for (int cnt = 0; cnt < 3; cnt++) {
              try {
                icon = Picasso.with(context)
                    .load(account_icon)
                    .placeholder(default_icon)
                    .error(default_icon)
                    .transform(new CircleTransform())
                    .get();
                LogUtils2.log(TAG, "fetch count: " + cnt + ", icon: " + icon);
                if (icon != null) {
                  int width = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
                  icon = Bitmap.createScaledBitmap(icon, width, width, true);
                  // save icon download status
                  saveIconDownloadable(packageName, true);
                  break;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
          LogUtils2.log(TAG, "fetch the account icon for: " + packageName + ": " + icon);
          // A missing entry starts from 0. Success sets the slot's bit, while failure stores the
          // app icon and clears the bit; & 0x03 keeps only the two defined bits. For example,
          // flags 3 with a failed type-2 fetch become 1.
          int flags = accountIconFlags.get(packageName) == null ? 0 : accountIconFlags.get(packageName);
          if (icon != null) {
            if (info.getType() == AccountInfo.TYPE_MAJOR) {
              accountIcons.get(packageName)[0] = icon;
              flags |= 0x01;
            } else if (info.getType() == 2) {
              accountIcons.get(packageName)[1] = icon;
              flags |= 0x02;
            }
          } else {
            int width = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
            Bitmap appIcon = IconUtils.getAppIcon(packageName, width);
            if (info.getType() == AccountInfo.TYPE_MAJOR) {
              accountIcons.get(packageName)[0] = appIcon;
              flags &= ~0x01;
              flags &= 0x03;
            } else if (info.getType() == 2) {
              accountIcons.get(packageName)[1] = appIcon;
              flags &= ~0x02;
              flags &= 0x03;
            }
          }

          accountIconFlags.put(packageName, flags);

          HashMap<String, String> params = new HashMap<String, String>();
          params.put("app_name", packageName);
          // "1" is reported when an avatar was loaded, "2" otherwise.
          params.put("result", icon != null ? "1" : "2");
          StatisticsAgent.onEvent("multiapplock_portrait_info", params);
        }

        // re-send notification
        refreshNotification(packageName);
      }
    });
  }

  /**
   * Runs on the main handler; an id of 0 or less leaves the notification and notifiedPackages
   * untouched.
   */
  public void cancelNotification(final int notifyId, final String packageName) {
    LogUtils2.log(TAG, "cancel notification: " + notifyId);
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (notifyId > 0) {
          notificationManager.cancel(notifyId);
          if (notifiedPackages.contains(packageName)) {
            notifiedPackages.remove(packageName);
          }
        }
      }
    });
  }

  /**
   * Only ids of packages still listed as cloned apps are cancelled.
   */
  public void cancelAll() {
    List<String> clonedApps = PrefUtils.getCloneApps();
    for (String clone_pkg : clonedApps) {
      int notifyId = getNotifyId(clone_pkg);
      if (notifyId > 0) {
        cancelNotification(notifyId, clone_pkg);
      }
    }
  }

  private void saveIconDownloadable(String packageName, Boolean isDownload) {
    // The key is the package name directly followed by "icon_downloadable_notify", with no
    // separator.
    PrefUtils.putBoolean(packageName + "icon_downloadable_notify", isDownload);
  }

  /**
   * All three switches must be on: per-app enabled, per-app allowed and the global switch.
   */
  private Boolean isNotifyBarEnabled(String packageName) {
    boolean can = PrefUtils.isNotifyBarEnabled(packageName)
        && PrefUtils.isNotifyBarAllowed(packageName)
        && PrefUtils.isGlobalNotifyBarEnabled();
    LogUtils2.log(TAG, "isNotifyBarEnabled = " + can);
    return can;
  }

  public void onDestroy() {
    LogUtils2.log(TAG, "on destroy");

    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }

    Monitor monitor = MonitorFactory.getMonitor(Monitor.MODE_BIND_SERVICE);
    if (monitor != null) {
      for (Map.Entry<String, MonitorListener> entry : accountCallbacks.entrySet()) {
        monitor.removeListener(entry.getKey(), entry.getValue());
        LogUtils2.log(TAG, "unregister account monitor callback success: " + entry.getKey());
      }
      accountCallbacks.clear();
    }

    // cancelAll only posts cancels to mainHandler, so they run after this method returns.
    cancelAll();
    // The icon worker thread ends here; a fetch still queued on it is dropped.
    workerHandler.getLooper().quit();
  }

  /**
   * Feeds account changes back into the outer manager's fetch and cancel paths.
   */
  private class AccountMonitorCallback extends AccountChangeListener {
    public AccountMonitorCallback() {
    }

    @Override
    public void onAccountChanged(AccountInfo info) {
      LogUtils2.log(TAG, "enter call back onAddAccount");
      String packageName = info.getPackageName();
      if (packageName != null) {
        // A background avatar download starts only when no avatar uri is stored; the icon fetch
        // runs either way.
        String uri = PrefUtils.getAvatarUri(packageName, info.getAccountName());
        if (TextUtils.isEmpty(uri)) {
          new AvatarDownloadTask(packageName, info.getAccountName()).execute();
        }

        fetchAccountIcon(packageName);
      }
    }

    @Override
    public void onAccountRemoved(final AccountInfo info) {
      LogUtils2.log(TAG, "enter call back onRemoveAccount: " + info.getPackageName() + ": accounts: "
          + AccountUtils.getAccountCount(info.getPackageName()));
      String packageName = info.getPackageName();
      // The monthly popup is considered only when the removed account was the major one and no
      // accounts remain.
      if (AccountInfo.TYPE_MAJOR == info.getType() && (AccountUtils.getAccountCount(packageName) == 0)) {
        if (IconUtils.isPopupSupported(packageName)) {
          if (AppManager.getPopupCount(packageName) <= 0 && !AppManager.isPopupDisabled(packageName)) {
            LogUtils2.log(TAG, "try to pop up monthly");
            Long now = System.currentTimeMillis();
            long dutation = (now - AppManager.getLastPopupTime(packageName)) / 1000;
            // Both limits must hold: more than 30 days (2,592,000 s) since this package's last
            // popup, and more than one day (86,400,000 ms) since any popup.
            if (dutation > 30 * 24 * 3600 && (now - AppManager.getGlobalLastPopupTime() > 24 * 3600 * 1000)) {
              LogUtils2.log(TAG, "pop up monthly");
              AppManager.setLastPopupTime(packageName, now);
              AppManager.setGlobalLastPopupTime(now);
              AppManager.showMonthlyPopup(packageName);
            }
          } else {
            // Reached when a popup was already counted or popups are disabled for the package.
            AppManager.onPopupSkipped(packageName);
          }
        }
      }

      // With two or more accounts left, only removing a type-2 account cancels; with fewer, any
      // removal cancels.
      if (AccountUtils.getAccountCount(packageName) >= 2) {
        if (2 == info.getType()) {
          cancelNotification(getNotifyId(info.getPackageName()), info.getPackageName());
        }
      } else {
        cancelNotification(getNotifyId(info.getPackageName()), info.getPackageName());
      }
    }
  }
}
