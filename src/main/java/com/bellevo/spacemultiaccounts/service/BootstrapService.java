/*
 * Builds one ongoing, minimum-priority notification and uses it to hold services in the
 * foreground. attach applies it to any service passed in, and this service applies it to itself on
 * every start command. Both paths use the same NOTIFICATION_ID, so the system shows one
 * notification for them. The notification is rebuilt on each call, and on Android O and later its
 * channel is registered first, because every notification there needs a channel. Tapping it opens
 * HomeActivity in a new task.
 */
package com.bellevo.spacemultiaccounts.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bellevo.spacemultiaccounts.HomeActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

/**
 * Keeps the process in the foreground: attach puts a service (SecondaryAccountService) in the
 * foreground with the app's ongoing notification, and this service, once started, takes the same
 * notification id, so one notification stands for both.
 */
public class BootstrapService extends Service {
    private static final String TAG = LogUtils2.getTag(BootstrapService.class);

    /**
     * Used as the foreground id in both paths and as the request code of the content
     * PendingIntent.
     */
    public static final int NOTIFICATION_ID = 0x5a17;

    private static final String CHANNEL_ID = "keep_alive";

    /**
     * Puts service in the foreground with the app's ongoing notification.
     */
    public static void attach(Service service) {
        LogUtils2.log(TAG, "attach " + service.getClass().getSimpleName());
        service.startForeground(NOTIFICATION_ID, buildNotification(service));
    }

    private static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.keep_alive_channel), NotificationManager.IMPORTANCE_MIN));
        }
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses an earlier pending intent with the same request code and
        // target and replaces its extras, instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.statusbar_icon_24)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.keep_alive_text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // START_STICKY asks the system to recreate the service after its process is killed.
        // onStartCommand then runs again, possibly with a null intent, which is unused here, and
        // puts the notification back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // true also removes the notification when the foreground state ends.
        stopForeground(true);
    }
}
