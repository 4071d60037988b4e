/*
 * Edits one month's salary record. onCreate fills the fields from the record for the intent's ym,
 * or from Prefs defaults when there is none. A shared TextWatcher recomputes the take-home total
 * through read() after each numeric edit, and save checks the month and passes the record and the
 * original month to saveMonthMove. The record captured once in old decides the title, the month a
 * save moves from and whether a delete button appears.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** 记录 / 编辑某月工资（extra "ym" = yyyy-MM）；改了月份就把这条挪过去。 */
public class EditMonthActivity extends AppCompatActivity {
    private Db db;
    private EditText eYm, eBase, eHours, eRate, eBonus, eOther, eDeduct, eNote;
    private TextView total;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        Prefs prefs = new Prefs(this);
        final String ym = getIntent().getStringExtra("ym");
        // A month not recorded yet starts from the salary settings.
        final Db.MonthRecord old = ym == null ? null : db.get(ym);
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p); sv.addView(root); setContentView(sv);

        root.addView(Ui.tv(this, old == null ? "记录工资" : "编辑工资", 22, Ui.TEXT, Typeface.BOLD));
        // The month field is left empty when no ym was passed, so the user must type one before
        // saving.
        eYm = field(root, "月份（yyyy-MM）", Ui.textInput(this, ym == null ? "" : ym, "如 2026-01"));
        eBase = field(root, "底薪（¥）", Ui.input(this, Ui.trim(old == null ? prefs.baseSalary() : old.base)));
        eHours = field(root, "加班小时", Ui.input(this, old == null ? "" : Ui.trim(old.otHours)));
        // Without a record the overtime rate comes from prefs.effectiveRate; the other optional
        // amounts start empty.
        eRate = field(root, "加班时薪（¥/小时）", Ui.input(this, Ui.trim(old == null ? prefs.effectiveRate() : old.otRate)));
        eBonus = field(root, "绩效", Ui.input(this, old == null ? "" : Ui.trim(old.bonus)));
        eOther = field(root, "其他补贴", Ui.input(this, old == null ? "" : Ui.trim(old.other)));
        eDeduct = field(root, "扣款", Ui.input(this, old == null ? "" : Ui.trim(old.deduct)));
        eNote = field(root, "备注", Ui.textInput(this, old == null ? "" : old.note, "选填"));

        total = Ui.tv(this, "", 18, Ui.BLUE, Typeface.BOLD);
        total.setPadding(0, Ui.dp(this, 14), 0, 0); root.addView(total);
        TextWatcher w = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable e) { total.setText("实发 " + Ui.money(read().total())); }
        };
        // Only the six numeric fields trigger a recompute; editing the month or note does not.
        for (EditText e : new EditText[]{eBase, eHours, eRate, eBonus, eOther, eDeduct}) e.addTextChangedListener(w);
        // Called once by hand so the total shows before any edit; the Editable argument is unused,
        // so null is accepted.
        w.afterTextChanged(null);

        Button save = Ui.primaryBtn(this, "保 存");
        LinearLayout.LayoutParams slp = Ui.lp(-1, Ui.dp(this, 50)); slp.setMargins(0, Ui.dp(this, 20), 0, 0);
        save.setOnClickListener(v -> {
            Db.MonthRecord r = read();
            // Accepts only a four-digit year with months 01 to 12; e.g. 2026-1 and 2026-13 are
            // refused.
            if (!r.yearMonth.matches("\\d{4}-(0[1-9]|1[0-2])")) { Toast.makeText(this, "月份格式应为 yyyy-MM，如 2026-01", Toast.LENGTH_SHORT).show(); return; }
            // Passing the original month lets saveMonthMove handle a changed month; a new record
            // passes null.
            db.saveMonthMove(r, old == null ? null : old.yearMonth);
            Toast.makeText(this, "已保存 " + r.yearMonth + " 实发 " + Ui.money(r.total()), Toast.LENGTH_SHORT).show();
            finish();
        });
        root.addView(save, slp);

        if (old != null) {
            Button del = Ui.outlineBtn(this, "删除这个月");
            del.setTextColor(Ui.RED);
            LinearLayout.LayoutParams dlp = Ui.lp(-1, -2); dlp.setMargins(0, Ui.dp(this, 12), 0, 0);
            del.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("删除 " + old.yearMonth + " 的工资记录？")
                    .setPositiveButton("删除", (d, x) -> {
                        // Deletes the month that was loaded, not the one typed, so an unsaved edit
                        // to the month field does not change what is removed.
                        db.delete(old.yearMonth);
                        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                        finish();
                    }).setNegativeButton("取消", null).show());
            root.addView(del, dlp);
        }
    }

    private EditText field(LinearLayout root, String label, EditText e) {
        TextView t = Ui.tv(this, label, 13, Ui.GRAY, Typeface.BOLD);
        t.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4)); root.addView(t);
        root.addView(e, Ui.lp(-1, -2));
        return e;
    }

    private Db.MonthRecord read() {
        Db.MonthRecord r = new Db.MonthRecord();
        r.yearMonth = eYm.getText().toString().trim();
        // Every field is read afresh, so the watcher and the save button both get the current
        // values.
        r.base = SettingsActivity.parse(eBase); r.otHours = SettingsActivity.parse(eHours); r.otRate = SettingsActivity.parse(eRate);
        r.bonus = SettingsActivity.parse(eBonus); r.other = SettingsActivity.parse(eOther); r.deduct = SettingsActivity.parse(eDeduct);
        r.note = eNote.getText().toString().trim();
        return r;
    }
}
