/*
 * Keeps crash reports as files under filesDir/crash and sends them later. savePending writes one
 * text file per crash, flushAsync posts them on a background thread in name order, and
 * registerNetworkFlush starts a flush whenever a default network becomes available. The files are
 * the only shared state: a file is deleted only after its upload returns a 2xx code, so any other
 * outcome leaves it for the next flush.
 */
package com.quanelor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** 崩溃日志：崩溃时立刻写本地文件，之后（启动时、网络连上时）后台上传到服务器 /crash，传成功才删。 */
public class CrashLog {

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "crash");
        // Creates the folder on first use, so both the writer and the uploader can rely on it
        // existing.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 写一份报告：时间、版本、线程、堆栈 */
    public static void savePending(Context c, String threadName, Throwable e) {
        StringWriter sw = new StringWriter();
        // A null throwable still gives a report, just with an empty stack section.
        if (e != null) e.printStackTrace(new PrintWriter(sw));
        String report = "time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + "\nversion: " + Updater.versionName(c) + " (" + Updater.versionCode(c) + ")"
                + "\nthread: " + threadName + "\n\n" + sw;
        // The millisecond timestamp keeps file names distinct and puts them in time order.
        try (OutputStream os = new FileOutputStream(new File(dir(c), "crash_" + System.currentTimeMillis() + ".txt"))) {
            os.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /** 后台逐份上传，服务器回 2xx 才删；遇到第一次失败就停，留到下次 */
    public static void flushAsync(Context c) {
        // Uses the application context so the thread and the callback hold no activity.
        final Context app = c.getApplicationContext();
        new Thread(() -> {
            // One flush at a time, so a report is never sent twice by two flushes.
            synchronized (CrashLog.class) {
                File[] files = dir(app).listFiles();
                if (files == null) return;
                // Names share one prefix and carry same-length timestamps, so sorting by name
                // sends the oldest reports first.
                Arrays.sort(files);
                for (File f : files) {
                    // Stopping at the first failure keeps the remaining files, still in order, for
                    // the next attempt.
                    if (!upload(f)) return;
                    f.delete();
                }
            }
        }).start();
    }

    private static boolean upload(File f) {
        HttpURLConnection conn = null;
        try {
            byte[] body = Files.readAllBytes(f.toPath());
            conn = (HttpURLConnection) new URL(Updater.server() + "/crash").openConnection();
            conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            // Any non-2xx status, exception or timeout counts as failure; e.g. 201 succeeds, while
            // 302 or 500 does not.
            return conn.getResponseCode() / 100 == 2;
        } catch (Exception e) { return false; }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** 网络一连上就补传 */
    public static void registerNetworkFlush(Context c) {
        final Context app = c.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            // Each network arrival starts a new flush thread; the lock in flushAsync keeps those
            // threads from overlapping.
            @Override public void onAvailable(Network network) { flushAsync(app); }
        });
    }
}
