/*
 * Edits the salary settings: monthly base pay and an optional overtime hourly rate. Both fields
 * start from Prefs. A blank or zero rate leaves the field empty, so its hint shows. Save parses
 * both fields with parse(), where bad or blank input becomes 0, stores them with prefs.save and
 * closes the screen.
 */
package com.quanelor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/** 工资设置：底薪、加班时薪（留空=自动算）。实发 = 底薪 + 加班费 + 绩效 + 补贴 − 扣款。 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prefs prefs = new Prefs(this);
        int p = Ui.dp(this, 16);

        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p); sv.addView(root); setContentView(sv);

        root.addView(Ui.tv(this, "工资设置", 22, Ui.TEXT, Typeface.BOLD));
        TextView hint = Ui.tv(this, "记薪用：实发 = 底薪 + 加班费 + 绩效 + 补贴 − 扣款", 13, Ui.GRAY, Typeface.NORMAL);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14));
        root.addView(hint);

        // 底薪
        TextView bl = Ui.tv(this, "月底薪（¥）", 13, Ui.GRAY, Typeface.BOLD);
        bl.setPadding(0, 0, 0, Ui.dp(this, 4)); root.addView(bl);
        EditText eBase = Ui.input(this, Ui.trim(prefs.baseSalary()));
        root.addView(eBase, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 加班费率
        TextView ot = Ui.tv(this, "加班时薪（¥/小时）", 13, Ui.GRAY, Typeface.BOLD);
        ot.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 4)); root.addView(ot);
        // A saved rate of 0 or less shows an empty field, so the user sees the "留空 = 自动" hint
        // instead of 0.
        EditText eOt = Ui.input(this, prefs.otRate() > 0 ? Ui.trim(prefs.otRate()) : "");
        eOt.setHint("留空 = 自动（底薪÷21.75÷8）");
        root.addView(eOt, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 当前自动时薪预览
        TextView cur = Ui.tv(this,
                "当前自动时薪 ≈ " + String.format(Locale.CHINA, "%.2f", prefs.effectiveRate()) + " ¥/h",
                13, Ui.GRAY, Typeface.NORMAL);
        // The preview comes from prefs.effectiveRate() once, when the screen opens. It does not
        // change while the fields are edited.
        cur.setPadding(0, Ui.dp(this, 8), 0, 0); root.addView(cur);

        Button save = Ui.primaryBtn(this, "保 存");
        LinearLayout.LayoutParams slp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 50));
        slp.setMargins(0, Ui.dp(this, 24), 0, 0);
        save.setOnClickListener(v -> {
            // Leaving the overtime field blank saves a rate of 0, which the field hint describes
            // as automatic.
            double base = parse(eBase), rate = parse(eOt);
            prefs.save(base, rate);
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            finish();
        });
        root.addView(save, slp);
    }

    /**
     * Returns 0 for blank or unparsable text. Example: " 12.5 " gives 12.5, and "abc" or "" gives
     * 0. Negative numbers pass through unchanged.
     */
    static double parse(EditText e) {
        try { String s = e.getText().toString().trim(); return s.isEmpty() ? 0 : Double.parseDouble(s); }
        catch (Exception ex) { return 0; }
    }
}
