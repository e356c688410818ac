/*
 * Notification listener that, from API 18 on, receives post and removal callbacks for status-bar
 * notifications and only logs each event, keeping no state and calling nothing else.
 */
package com.bellevo.spacemultiaccounts.notification;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.bellevo.spacemultiaccounts.utils.LogUtils2;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitorService extends NotificationListenerService {
  public static final String TAG = LogUtils2.getTag(NotificationMonitorService.class);

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    LogUtils2.log(TAG, "onNotificationPosted!");
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    LogUtils2.log(TAG, "onNotificationRemoved!");
  }
}
