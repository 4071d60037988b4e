/*
 * Checks a version.json on the update server for a versionCode above the installed one. If there
 * is one, it offers the update in a dialog and hands the APK to the system DownloadManager, then
 * opens the package installer when that download completes. check and checkNow each run fetch on a
 * new background thread and post the result to the UI thread. check stays silent on failure and
 * honours a per-version snooze kept in SharedPreferences, while checkNow reports every outcome.
 * download is reached only through showDialog.
 */
package com.quanelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 自更新：拉 version.json，有新版就提示，再确认跳系统下载器下 APK 装机。
 * 自动（启动静默）+ 手动。启动检查失败静默，手动才提示。versionCode 变大才更新。
 * version.json 示例：{"versionCode":3,"versionName":"1.2","apk":"apk-release.apk","note":"更新说明"}
 */
public class Updater {

    private static final String BASE = "https://updates.example";
    private static final String PREFS = "updater";
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms; the 3L makes the whole product long.
     */
    private static final long SKIP_MS = 3L * 24 * 60 * 60 * 1000;   // 跳过后 3 天不再弹

    /**
     * fetch returns an Info only when code > 0 and apk is non-empty, so callers can rely on both.
     */
    static class Info { int code; String name, apk, note; }

    /** 服务器地址：默认 BASE；设置 quanelor.server（JVM 系统属性）可指向本机，如 stubs/ 里的替身服务器 */
    static String server() { return System.getProperty("quanelor.server", BASE); }

    /** 当前 versionName */
    public static String versionName(Context c) {
        // Returns an empty string rather than throwing, so the result can go straight into dialog
        // and toast text.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /** 当前 versionCode（int，弹窗内部比对用） */
    public static int versionCode(Context c) {
        try {
            android.content.pm.PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // The cast to int keeps the low 32 bits for comparing with the server's int
            // versionCode. A failed lookup yields 0, so any positive server code counts as newer.
            return (int) (Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode);
        } catch (Exception e) { return 0; }
    }

    // 启动自动检查：后台拉，有新版且没在“跳过”期内就弹；失败静默
    public static void check(final Activity act) {
        new Thread(() -> {
            Info info = fetch();
            // fetch does blocking network I/O, hence the worker thread. A null result, or a code
            // not above the installed one, ends the check with no UI.
            if (info == null || info.code <= versionCode(act)) return;
            SharedPreferences sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int skip = sp.getInt("skip_code", 0);
            long skipTime = sp.getLong("skip_time", 0);
            // The snooze covers only the exact code that was skipped. For example, skip_code 5
            // saved one day ago hides version 5, but a server code of 6 shows the dialog at once.
            // The defaults of 0 never match, because fetch rejects code 0.
            if (info.code == skip && System.currentTimeMillis() - skipTime < SKIP_MS) return; // 3 天内不再弹
            act.runOnUiThread(() -> {
                // The activity may have closed during the request, which can take up to 8 s to
                // connect plus 8 s to read. No dialog is shown on a finishing or destroyed
                // activity.
                if (act.isFinishing() || act.isDestroyed()) return;
                showDialog(act, info, true);
            });
        }).start();
    }

    // 手动检查（用户点“检查更新”）：失败/无新版都提示
    public static void checkNow(final Activity act) {
        new Thread(() -> {
            Info info = fetch();
            act.runOnUiThread(() -> {
                if (act.isFinishing() || act.isDestroyed()) return;
                if (info == null) {
                    Toast.makeText(act, "没查到版本信息，请检查网络", Toast.LENGTH_SHORT).show();
                } else if (info.code <= versionCode(act)) {
                    Toast.makeText(act, "已是最新版本（v" + versionName(act) + "）", Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(act, info, false);   // 手动：显示详情，能取消，不参与“3天不再弹”
                }
            });
        }).start();
    }

    private static void showDialog(final Activity act, final Info info, boolean allowSkip) {
        // fetch stores an absent note as "", which falls back to the generic message here.
        String note = (info.note == null || info.note.isEmpty()) ? "建议更新到最新版本。" : info.note;
        String msg = "当前 v" + versionName(act) + "，新版 v" + info.name + "\n\n" + note;
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle("发现新版本").setMessage(msg)
                .setPositiveButton("下载安装", (d, w) -> download(act, info));
        if (allowSkip) {
            // Only the automatic check records a snooze: it stores the offered code and the
            // current time, which check reads back.
            b.setNegativeButton("以后再说", (d, w) ->
                    act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putInt("skip_code", info.code)
                            .putLong("skip_time", System.currentTimeMillis()).apply());
        } else {
            b.setNegativeButton("取消", null);
        }
        b.show();
    }

    // 用系统下载器下 APK，完成后自动拉起安装（Android 8+ 需放开“未知来源”权限）
    private static void download(final Activity act, final Info info) {
        // Without permission to install unknown apps, nothing is downloaded. The settings screen
        // for this package opens, and the user must tap download again after granting it.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(act, "请先在设置里允许「安装未知应用」，然后再点下载安装", Toast.LENGTH_LONG).show();
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        try {
            // The apk name is percent-encoded for the URL but used unencoded as the file name
            // under Downloads.
            String url = server() + "/" + Uri.encode(info.apk);   // 安装包下载地址
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("大明小账本 v" + info.name);
            req.setDescription("正在下载新版本…");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, info.apk);
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) { Toast.makeText(act, "下载服务不可用", Toast.LENGTH_SHORT).show(); return; }
            // The receiver captures this id to pick out this download among all completion
            // broadcasts.
            final long id = dm.enqueue(req);
            Toast.makeText(act, "开始下载，完成后会自动弹出安装", Toast.LENGTH_SHORT).show();

            // 下载完成 → 自动触发安装
            BroadcastReceiver recv = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // ACTION_DOWNLOAD_COMPLETE arrives for every download in the system; the
                    // default of -1 never equals an enqueued id.
                    if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    // Unregistering on the first matching broadcast means the installer is
                    // launched at most once for this download.
                    try { c.unregisterReceiver(this); } catch (Exception ignored) {}
                    Uri fileUri = dm.getUriForDownloadedFile(id);
                    // DownloadManager gives no URI when the download did not succeed, and in that
                    // case no installer is started.
                    if (fileUri == null) return;
                    Intent inst = new Intent(Intent.ACTION_VIEW);
                    inst.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because c is the application context rather than an
                    // activity. The read grant lets the installer open the content URI.
                    inst.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { c.startActivity(inst); } catch (Exception ignored) {}
                }
            };
            // Registered on the application, so the install prompt still comes after the screen
            // that started the download is closed.
            ContextCompat.registerReceiver(act.getApplicationContext(), recv,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            // Any exception from building or enqueuing the request, or from registering the
            // receiver, is shown as a toast.
            Toast.makeText(act, "下载失败：" + (e.getMessage() != null ? e.getMessage() : "未知错误"), Toast.LENGTH_SHORT).show();
        }
    }

    // 拉取服务器 version.json（无缓存，立即拿最新）
    private static Info fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server() + "/version.json").openConnection();
            // 8000 ms bounds the connect and read phases separately.
            conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
            // Caching is turned off on the connection and by request header, so a newly published
            // version.json is seen at once.
            conn.setUseCaches(false); conn.setRequestProperty("Cache-Control", "no-cache");
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            JSONObject j = new JSONObject(sb.toString());
            Info info = new Info();
            info.code = j.optInt("versionCode", 0);
            info.name = j.optString("versionName", "");
            info.apk = j.optString("apk", "");
            info.note = j.optString("note", "");
            // A missing or non-positive versionCode or an empty apk is treated like any failure.
            // Non-200 responses and I/O or JSON errors also yield null.
            return (info.code > 0 && !info.apk.isEmpty()) ? info : null;
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }
}
