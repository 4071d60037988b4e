/*
 * Yearly salary summary. The year field starts at the current year, the arrows change it and call
 * render, and render clears the content and rebuilds the title, navigation and cards from
 * db.ofYear(year). Totals are summed in one pass over the months in the order ofYear returns them.
 */
package com.quanelor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.List;

/** 工资年度统计：按年看每月实发和全年合计，‹ › 换年份。 */
public class StatsActivity extends AppCompatActivity {
    private Db db;
    private LinearLayout content;
    /**
     * There are no bounds; the arrows can reach any year, which shows the empty message when it
     * has no records.
     */
    private int year = Calendar.getInstance().get(Calendar.YEAR);

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        sv.addView(content); setContentView(sv);
        render();
    }

    private void render() {
        // Everything, the nav bar included, is rebuilt, so the buttons are recreated on each
        // change of year.
        content.removeAllViews();
        int m = Ui.dp(this, 16);
        TextView title = Ui.tv(this, "工资年度统计", 22, Ui.TEXT, Typeface.BOLD);
        title.setPadding(m, m, m, Ui.dp(this, 8)); content.addView(title);

        LinearLayout nav = Ui.row(this); nav.setGravity(Gravity.CENTER);
        Button prev = Ui.outlineBtn(this, "‹"), next = Ui.outlineBtn(this, "›");
        prev.setOnClickListener(v -> { year--; render(); });
        next.setOnClickListener(v -> { year++; render(); });
        TextView yt = Ui.tv(this, year + "年", 18, Ui.TEXT, Typeface.BOLD);
        yt.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        nav.addView(prev); nav.addView(yt); nav.addView(next); content.addView(nav);

        List<Db.MonthRecord> list = db.ofYear(year);
        if (list.isEmpty()) {
            TextView e = Ui.tv(this, "这一年还没有工资记录", 14, Ui.GRAY, Typeface.NORMAL);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            // Returning before the totals keeps the average below from dividing by zero.
            content.addView(e); return;
        }
        double total = 0, base = 0, ot = 0, bonus = 0;
        LinearLayout months = Ui.cardBox(this);
        for (Db.MonthRecord r : list) {
            // Overtime is summed from otPay() rather than from hours times rate here.
            total += r.total(); base += r.base; ot += r.otPay(); bonus += r.bonus;
            // The key is yyyy-MM, so characters 5-7 are the month.
            months.addView(Ui.detailRow(this, Integer.parseInt(r.yearMonth.substring(5, 7)) + "月", Ui.money(r.total()), Ui.BLUE));
        }
        LinearLayout sum = Ui.cardBox(this);
        sum.addView(Ui.detailRow(this, "全年实发", Ui.money(total), Ui.BLUE));
        sum.addView(Ui.detailRow(this, "底薪合计", Ui.money(base), Ui.TEXT));
        sum.addView(Ui.detailRow(this, "加班费合计", Ui.money(ot), Ui.TEXT));
        sum.addView(Ui.detailRow(this, "绩效合计", Ui.money(bonus), Ui.TEXT));
        // The average covers recorded months only; e.g. 30000 over 3 recorded months shows 10000,
        // not 2500.
        sum.addView(Ui.detailRow(this, "月均实发（" + list.size() + "个月）", Ui.money(total / list.size()), Ui.TEXT));
        // The summary card is placed above the month list even though the months were built first.
        content.addView(sum);
        content.addView(months);
    }
}
