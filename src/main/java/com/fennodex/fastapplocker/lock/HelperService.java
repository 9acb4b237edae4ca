/*
 * Builds the ongoing notification that the lock service shows while it runs in the foreground, and
 * provides a short-lived service that posts a similar notification once and then stops.
 * buildNotification reads the hide-icon preference to pick a priority and, from Android O on,
 * creates the notification channel before building. onStartCommand repeats the same channel setup
 * for its own notification.
 */
package com.fennodex.fastapplocker.lock;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.util.PreferenceStore;

import com.fennodex.fastapplocker.ui.MainActivity;
import com.vnsolutions.fastappslocker.R;

public class HelperService extends Service {

    /**
     * AppLockService uses the same ID when it calls startForeground with the notification from
     * buildNotification.
     */
    public static final int NOTIFICATION_ID = 84235978;

    @SuppressLint("InlinedApi")
    public static Notification buildNotification(final Context context) {
        boolean hideNotificationIcon = new PreferenceStore(context).getBoolean(R.string.pref_key_hide_notification_icon, R.bool.pref_def_hide_notification_icon);
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        // Priority matters only below Android O; from O on, the channel's minimum importance
        // governs whatever this preference says.
        if (hideNotificationIcon) {
            priority = NotificationCompat.PRIORITY_MIN;
        }
        // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE prevents whoever fires
        // the PendingIntent from altering the intent.
        final PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(
                context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        final String appName = context.getString(R.string.application_name);
        final String message = context.getString(R.string.notification_state_locked);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel01")
                .setContentTitle(appName)
                .setContentText(message)
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(null)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setPriority(priority);
        // Creating a channel that already exists does no harm, so this runs on every call. Sound
        // is cleared on the channel as well as on the builder because from O on only the channel's
        // setting counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel("channel01", appName, importance);
            notificationChannel.setDescription(message);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            builder.setChannelId("channel01");
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return builder.build();

    }

    /**
     * From O on, startForegroundService is needed to start a service from the background, which is
     * why onStartCommand must call startForeground.
     */
    public static void start(final Context context) {
        final Intent intent = new Intent(context, HelperService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; callers only start this service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(
                this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        final String appName = getString(R.string.application_name);
        final String message = getString(R.string.notification_state_locked);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(appName)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel("channel01", appName, importance);
            notificationChannel.setDescription(message);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            builder.setChannelId("channel01");
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // startForeground meets the foreground-start rule, then stopForeground(true) removes the
        // notification and stopSelf ends the service at once.
        startForeground(NOTIFICATION_ID, builder.build());
        stopForeground(true);
        stopSelf();
        // If the process is killed, the system does not recreate this one-shot service.
        return START_NOT_STICKY;
    }
}
