/*
 * When its broadcast arrives, posts the daily bookkeeping notification, which opens MainActivity
 * when tapped. It posts only if notifications are enabled. In the finally block it always calls
 * AppTasks.scheduleReminder, so the chain of reminders goes on after a failure or an early return.
 */
package com.quanelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** 每日记账提醒：到点发一条通知，并重新排下一次提醒。 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "reminder_chan";
    private static final int NOTIFY_ID = 2001;

    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel with an existing ID does not make a duplicate, so doing it on
            // every broadcast is harmless.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "记账提醒", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("每日记账提醒");
            nm.createNotificationChannel(ch);

            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
            // FLAG_UPDATE_CURRENT refreshes any existing intent with the same request code.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2001, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification n = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_edit)
                    .setContentTitle("记得记账啦 📒")
                    .setContentText("今天的花销记一下，别漏了～")
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            // If the user has turned off notifications, nothing is posted, but the next reminder
            // is still scheduled.
            if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                nm.notify(NOTIFY_ID, n);
            }
        } catch (Exception ignored) {
        } finally {
            // Runs even after an exception or the early return when nm is null.
            AppTasks.scheduleReminder(ctx); // 重新排下一次提醒
        }
    }
}
