/*
 * For each widget instance, onUpdate inflates widget_quick and binds widget_btn to a PendingIntent
 * that starts MainActivity with quick_add set to true.
 */
package com.quanelor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** 桌面快速记账 Widget：点击打开主页并带上 quick_add 标记 */
public class QuickWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_quick);
            Intent i = new Intent(context, MainActivity.class)
                    .putExtra("quick_add", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every instance uses request code 0 and an identical intent, so they resolve to one
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(R.id.widget_btn, pi);
            mgr.updateAppWidget(id, v);
        }
    }
}
