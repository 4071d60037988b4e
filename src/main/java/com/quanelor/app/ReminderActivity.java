/*
 * Edits the daily bookkeeping reminder: an on/off switch plus an hour and minute. Values are held
 * in local arrays until Save is pressed. Save clamps the values, writes them to Prefs and calls
 * AppTasks.scheduleReminder. On Android 13+ with the reminder on and no notification permission,
 * it asks for the permission. In that case the activity closes only in onRequestPermissionsResult;
 * otherwise it closes at once.
 */
package com.quanelor.app;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** 每日记账提醒：开关 + 时间设置。 */
public class ReminderActivity extends AppCompatActivity {
    /**
     * Request code that ties the permission callback to the request made on save.
     */
    private static final int REQ_NOTIFY = 3001;
    private Prefs prefs;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p); sv.addView(root); setContentView(sv);

        root.addView(Ui.tv(this, "记账提醒", 22, Ui.TEXT, Typeface.BOLD));
        TextView hint = Ui.tv(this, "每天固定时间弹提醒，防止忘记记账。", 13, Ui.GRAY, Typeface.NORMAL);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14)); root.addView(hint);

        // One-element arrays let the click lambdas change these values. They start from the saved
        // prefs and are written back only on save.
        final boolean[] on = { prefs.reminderOn() };
        final int[] hh = { prefs.reminderHour() }, mm = { prefs.reminderMin() };

        Button sw = Ui.outlineBtn(this, on[0] ? "提醒：已开启" : "提醒：已关闭");
        // Only flips the in-memory flag and the label. Nothing is stored until Save is pressed.
        sw.setOnClickListener(v -> { on[0] = !on[0]; sw.setText(on[0] ? "提醒：已开启" : "提醒：已关闭"); });
        root.addView(sw);

        TextView tlab = Ui.tv(this, "提醒时间（时:分）", 13, Ui.GRAY, Typeface.BOLD);
        tlab.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 4)); root.addView(tlab);
        LinearLayout trow = Ui.row(this);
        final EditText eh = Ui.input(this, String.valueOf(hh[0]));
        final EditText em = Ui.input(this, String.valueOf(mm[0]));
        trow.addView(eh, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView colon = Ui.tv(this, " : ", 18, Ui.TEXT, Typeface.BOLD);
        colon.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0); trow.addView(colon);
        trow.addView(em, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(trow);

        Button save = Ui.primaryBtn(this, "保 存");
        LinearLayout.LayoutParams slp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 50));
        slp.setMargins(0, Ui.dp(this, 20), 0, 0);
        save.setOnClickListener(v -> {
            // An unparsable field keeps the previous value, which is the saved value or the last
            // parsed one.
            try { hh[0] = Integer.parseInt(eh.getText().toString().trim()); } catch (Exception e) {}
            try { mm[0] = Integer.parseInt(em.getText().toString().trim()); } catch (Exception e) {}
            // Example: 25 becomes 23 and -1 becomes 0. A minute of 75 becomes 59.
            if (hh[0] < 0) hh[0] = 0; if (hh[0] > 23) hh[0] = 23;
            if (mm[0] < 0) mm[0] = 0; if (mm[0] > 59) mm[0] = 59;
            prefs.setReminderOn(on[0]); prefs.setReminderTime(hh[0], mm[0]);
            // Runs after both prefs are written, whether the reminder was switched on or off.
            AppTasks.scheduleReminder(this);
            // Android 13+ 没发通知权限就发不了，申请一下
            if (on[0] && Build.VERSION.SDK_INT >= 33
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The activity stays open here. The result toast and finish() come from
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            } else {
                Toast.makeText(this, on[0] ? "提醒已开启" : "提醒已关闭", Toast.LENGTH_SHORT).show(); finish();
            }
        });
        root.addView(save, slp);
    }

    @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        super.onRequestPermissionsResult(rc, perms, res);
        if (rc != REQ_NOTIFY) return;
        // An empty result array, as when the request is interrupted, counts as not granted.
        boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        // The settings were already saved either way. Only the message changes.
        Toast.makeText(this, ok ? "提醒已开启" : "已保存，但通知权限没开，提醒可能收不到", Toast.LENGTH_LONG).show();
        finish();
    }
}
