/*
 * Two background jobs that share no state. runRecurringChecks back-fills records for monthly
 * recurrences through Db and passes each recurrence's batch, with the last month posted, to
 * addRecurrenceRecords in one call. scheduleReminder arms or cancels a single wake-up alarm aimed
 * at ReminderReceiver, using the settings in Prefs. The recurrence pass opens its own Db and
 * closes it after every recurrence has been handled.
 */
package com.quanelor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 后台任务：定时记账到期入账、每日记账提醒闹钟 */
public class AppTasks {

    /**
     * Posts every active recurrence that has come due: one record for each month after its
     * lastMonth (the current month alone while lastMonth is empty) up to this month, this month
     * only once today has reached its day.
     */
    public static void runRecurringChecks(Context ctx) {
        Db db = new Db(ctx);
        SimpleDateFormat ymf = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        // Strict parsing makes a lastMonth that is not a real yyyy-MM throw, so it falls to the
        // catch and is handled like an empty one.
        ymf.setLenient(false);
        Calendar now = Calendar.getInstance();
        String cur = ymf.format(now.getTime());
        int today = now.get(Calendar.DAY_OF_MONTH);
        for (Db.Recurrence r : db.allRecurrences()) {
            if (!r.active) continue;
            Calendar m = Calendar.getInstance();
            try {
                m.setTime(ymf.parse(r.lastMonth));
                // Posting starts with the month after lastMonth; e.g. lastMonth "2024-03" starts
                // the loop at "2024-04".
                m.add(Calendar.MONTH, 1);
            } catch (Exception e) {
                // Without a parsable lastMonth the loop starts at the current month, on day 1 like
                // the parsed branch.
                m.set(Calendar.DAY_OF_MONTH, 1);
            }
            List<Db.Record> recs = new ArrayList<>();
            String last = null;
            // yyyy-MM strings sort in calendar order as text, so the loop stops once it passes the
            // current month.
            for (String ym = ymf.format(m.getTime()); ym.compareTo(cur) <= 0; m.add(Calendar.MONTH, 1), ym = ymf.format(m.getTime())) {
                // The current month is posted only once today has reached the due day; e.g.
                // dayOfMonth 15 on the 10th stops here, and the month waits for a later run.
                if (ym.equals(cur) && today < r.dayOfMonth) break;
                Db.Record rec = new Db.Record();
                rec.ledgerId = r.ledgerId; rec.type = r.type; rec.category = r.category;
                rec.amount = r.amount; rec.note = r.note;
                // The record day is the month plus the fixed due day; e.g. "2024-04" and 5 give
                // "2024-04-05".
                rec.day = String.format(Locale.CHINA, "%s-%02d", ym, r.dayOfMonth);
                recs.add(rec);
                last = ym;
            }
            // Nothing is written when no month was due; otherwise the whole batch goes with the
            // newest month posted.
            if (!recs.isEmpty()) db.addRecurrenceRecords(r, recs, last);
        }
        db.close();
    }

    /** 开着提醒就在下一个 时:分 排一个闹钟（替换旧的），关了就取消 */
    public static void scheduleReminder(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The same request code, intent and FLAG_UPDATE_CURRENT yield the same PendingIntent on
        // each call, so a new alarm replaces the old one and cancel finds it.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!prefs.reminderOn()) { am.cancel(pi); return; }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, prefs.reminderHour()); c.set(Calendar.MINUTE, prefs.reminderMin());
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // A time already past today moves to tomorrow; e.g. 21:00 set at 22:30 fires at 21:00 the
        // next day.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
        // The alarm is one-shot and may fire while the device is idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }
}
