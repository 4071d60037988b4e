/*
 * Exercises the app's background work under Robolectric: monthly recurring entries, the daily
 * reminder alarm and its notification, crash reports kept on disk until a network callback lets
 * them upload, and the update check that offers and downloads a new package. serve() starts a
 * local HTTP server only for the tests that need a network answer, and publishes its port through
 * the quanelor.server system property. stopServer runs after every test, stops that server and
 * points the property back at a fixed local port, so no test inherits another test's server.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Jobs 11, 12, 22 and 24: recurring entries, the reminder, the update check, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * JUnit builds a new instance for each test method, so these fields are created afresh per
     * test on the Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Db db = new Db(app);
    private HttpServer server;
    private Path crashes;

    /**
     * The server is started on port 0 and the real port is read back from its address, so parallel
     * or repeated runs never depend on a fixed free port; the temp directory is handed to the
     * server and later holds whatever crash reports reach it.
     */
    private void serve() throws Exception {
        crashes = Files.createTempDirectory("crashes");
        server = stubs.StubServer.start(0, Paths.get("stubs/www").toAbsolutePath(), crashes);
        System.setProperty("quanelor.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Stopping with a delay of 0 returns at once; serve() may never have run, hence the null
     * check.
     */
    @After public void stopServer() {
        if (server != null) server.stop(0);
        System.setProperty("quanelor.server", "http://127.0.0.1:9");
    }

    /**
     * Pinning the day to 1 before shifting keeps the result inside the target month; for example,
     * in month 05, a delta of -3 gives month 02 of the same year, and a delta of -6 wraps to month
     * 11 of the year before.
     */
    private static String month(int delta) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, delta);
        return new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(c.getTime());
    }

    /**
     * Builds an active or inactive expense of 1500 due on the given day of each month, where
     * lastMonth is the last month already posted and "" means none; the test below shows that it
     * advances once the entries are caught up.
     */
    private long recurrence(int day, String lastMonth, boolean active) {
        Db.Recurrence r = new Db.Recurrence();
        r.type = "out"; r.category = "房租"; r.amount = 1500; r.dayOfMonth = day; r.lastMonth = lastMonth; r.active = active;
        return db.addRecurrence(r);
    }

    /**
     * A recurring item saved from the form is shown as due on day 1, and opening the main screen
     * afterwards is expected to post exactly one record dated the first of the current month; the
     * test waits on the record count rather than asserting straight away.
     */
    @Test public void recurringEntryAddedOnScreenIsPostedAtStart() throws Exception {
        RecurringActivity a = T.start(RecurringActivity.class);
        T.click(T.root(a), "＋ 新增定时项");
        View form = T.dialogView();
        T.type(form, "分类", "话费");
        T.type(form, "金额（¥）", "50");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(T.find(T.root(a), "支 话费 ¥50.00  每月 1 日"));
        T.start(MainActivity.class);
        T.await(() -> db.allRecordsOfLedger(1).size() == 1);
        assertEquals(month(0) + "-01", db.allRecordsOfLedger(1).get(0).day);
    }

    /**
     * The caught-up item was last posted three months ago, so months -2, -1 and 0 are due, which
     * gives three records; running the check a second time must add nothing. The list comes back
     * newest first, so index 0 is this month and index 2 is two months ago.
     */
    @Test public void postsDueMonthsOnceAndSkipsWhatIsNotDue() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        long caughtUp = recurrence(1, month(-3), true);
        recurrence(today + 1, "", true);      // this month's day not reached yet
        recurrence(1, "", false);             // inactive
        AppTasks.runRecurringChecks(app);
        AppTasks.runRecurringChecks(app);
        List<Db.Record> recs = db.allRecordsOfLedger(1);
        assertEquals(3, recs.size());
        assertEquals(month(0) + "-01", recs.get(0).day);
        assertEquals(month(-2) + "-01", recs.get(2).day);
        assertEquals("房租", recs.get(0).category);
        // Only the item that posted has its lastMonth moved to this month; the item that is not
        // yet due and the inactive item keep "".
        for (Db.Recurrence r : db.allRecurrences()) assertEquals(r.id == caughtUp ? month(0) : "", r.lastMonth);
    }

    /**
     * Turning the reminder on, changing the shown hour 21 and minute 0 to 7 and 30 and saving must
     * schedule exactly one alarm aimed at ReminderReceiver. Firing that alarm must post the titled
     * notification and leave one alarm scheduled. Turning the reminder off and saving must leave
     * none.
     */
    @Test public void reminderAlarmIsSetCancelledAndNotifies() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReminderActivity a = T.start(ReminderActivity.class);
        T.click(T.root(a), "提醒：已关闭");
        T.find(T.root(a), "21").setText("7");
        T.find(T.root(a), "0").setText("30");
        T.click(T.root(a), "保 存");
        assertEquals("提醒已开启", T.toast());
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7); next.set(Calendar.MINUTE, 30); next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        // The expected trigger is today at 07:30:00.000, or tomorrow if that moment is now or
        // already past; for example, at 08:00 the alarm must fall on the next day at 07:30.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_MONTH, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(next.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The alarm's PendingIntent is unwrapped to the intent it would send, which the test then
        // delivers to the receiver by hand.
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());

        new ReminderReceiver().onReceive(app, fired);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("记得记账啦 📒", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        // After firing, one alarm must still be pending, so the reminder keeps recurring rather
        // than ending after its first notification.
        assertEquals(1, alarms.getScheduledAlarms().size());

        a = T.start(ReminderActivity.class);
        T.click(T.root(a), "提醒：已开启");
        T.click(T.root(a), "保 存");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void crashIsSavedThenUploadedWhenTheNetworkComes() throws Exception {
        // The test calls the current default handler directly instead of throwing, so the crash is
        // handled without ending the test thread; one report file with the version, thread and
        // exception lines is expected.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] saved = CrashLog.dir(app).listFiles();
        assertEquals(1, saved.length);
        String report = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8");
        assertTrue(report, report.contains("version: 1.0 (1)") && report.contains("thread: ") && report.contains("IllegalStateException: boom"));

        CrashLog.flushAsync(app); // nothing answers: the report stays
        // The fixed pause lets the background attempt run before the count is taken; otherwise the
        // check could pass before any upload had been tried.
        Thread.sleep(500);
        assertEquals(1, CrashLog.dir(app).listFiles().length);

        serve();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is fired, so the test doesn't depend on which one triggers the
        // upload; the report must then leave the device and reach the server's folder byte for
        // byte.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        T.await(() -> CrashLog.dir(app).listFiles().length == 0);
        File[] got = crashes.toFile().listFiles();
        assertEquals(1, got.length);
        assertEquals(report, new String(Files.readAllBytes(got[0].toPath()), "UTF-8"));
    }

    /**
     * With no server, the check must end in the "no version info" toast. With a server, it must
     * show the new-version dialog, refuse to download until installing unknown apps is allowed,
     * and then queue a download of the package URL under the server's address.
     */
    @Test public void checkNowFindsTheNewVersionAndDownloadsIt() throws Exception {
        MainActivity m = T.start(MainActivity.class);
        T.click(T.root(m), "我的");
        T.click(T.root(m), "🔄 检查新版本");
        T.await(() -> T.toast() != null);
        assertEquals("没查到版本信息，请检查网络", T.toast());

        serve();
        T.click(T.root(m), "🔄 检查新版本");
        T.await(() -> T.dialog() != null && T.dialog().isShowing());
        assertEquals("发现新版本", shadowOf(T.dialog()).getTitle());
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("请先在设置里允许「安装未知应用」，然后再点下载安装", T.toast());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The old dialog is kept so the wait below can tell when a new one has replaced it.
        AlertDialog first = T.dialog();
        T.click(T.root(m), "🔄 检查新版本");
        T.await(() -> T.dialog() != first);
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("开始下载，完成后会自动弹出安装", T.toast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        android.database.Cursor c = dm.query(new DownloadManager.Query());
        // Only the last row's URI is kept, which is the download just queued.
        String url = null;
        while (c.moveToNext()) url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
        assertEquals(System.getProperty("quanelor.server") + "/apk-release.apk", url);
    }
}
