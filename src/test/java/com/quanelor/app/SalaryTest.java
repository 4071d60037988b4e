/*
 * Covers salary records: SettingsActivity stores a base salary and an optional hourly overtime
 * rate in Prefs, and EditMonthActivity saves one month into Db. The salary tab and StatsActivity
 * then show the saved months. The tests fill the screens by field label and check Prefs, Db and
 * the shown texts.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Jobs 8, 9 and 18: the 工资 tab, EditMonthActivity, StatsActivity, SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SalaryTest {
    /**
     * yyyy-MM key form, matching the ym extra and the month key used with Db.
     */
    private final String thisMonth = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
    private final Db db = new Db(RuntimeEnvironment.getApplication());

    @Test public void settingsSaveBaseAndRateAndEffectiveRateFollows() {
        SettingsActivity s = T.start(SettingsActivity.class);
        T.type(T.root(s), "月底薪", "8700");
        T.click(T.root(s), "保 存");
        // Read after the save; with no overtime rate entered, the rate below is derived from the
        // base alone.
        Prefs p = new Prefs(s);
        assertEquals(8700, p.baseSalary(), 0);
        assertEquals(50, p.effectiveRate(), 1e-9); // 8700 / 21.75 / 8
        s = T.start(SettingsActivity.class);
        T.type(T.root(s), "加班时薪", "60");
        T.click(T.root(s), "保 存");
        // The same Prefs object sees the second save, so it reads storage on each call; an entered
        // rate replaces the derived one.
        assertEquals(60, p.effectiveRate(), 0);
    }

    @Test public void aMonthRecordedShowsOnTheTabAndInTheYearStats() {
        // Base 5000 and overtime rate 25, the starting values of the month form.
        new Prefs(RuntimeEnvironment.getApplication()).save(5000, 25);
        MainActivity m = T.start(MainActivity.class);
        T.click(T.root(m), "工资");
        T.click(T.root(m), "＋ 记录本月工资");
        Intent i = T.next(m);
        // The add button opens EditMonthActivity for the current month.
        assertEquals(thisMonth, i.getStringExtra("ym"));
        EditMonthActivity e = T.start(EditMonthActivity.class, i);
        View root = T.root(e);
        assertEquals("5000", T.find(root, "5000").getText().toString()); // starts from the settings
        T.type(root, "加班小时", "10");
        T.type(root, "绩效", "300");
        T.type(root, "扣款", "100");
        assertNotNull(T.find(root, "实发 ¥5450.00")); // 5000 + 10 × 25 + 300 − 100
        T.click(root, "保 存");
        assertTrue(e.isFinishing());
        // The saved month's total matches the figure shown before saving.
        assertEquals(5450, db.get(thisMonth).total(), 0);

        m = T.start(MainActivity.class);
        T.click(T.root(m), "工资");
        // The tab counts recorded months.
        assertNotNull(T.find(T.root(m), "历史记录（1个月）"));
        assertNotNull(T.find(T.root(m), "¥5450.00"));

        StatsActivity s = T.start(StatsActivity.class);
        String all = T.all(T.root(s));
        // all joins texts with |, so this checks that each label is directly followed by its
        // value; overtime is 10 × 25 = 250.
        assertTrue(all, all.contains("全年实发|¥5450.00|底薪合计|¥5000.00|加班费合计|¥250.00|绩效合计|¥300.00|月均实发（1个月）|¥5450.00"));
        T.click(T.root(s), "‹");
        // ‹ moves to the previous year, which has no records.
        assertNotNull(T.find(T.root(s), "这一年还没有工资记录"));
    }

    @Test public void aMonthMovesIsRefusedWhenMalformedAndIsDeleted() {
        Db.MonthRecord r = new Db.MonthRecord();
        r.yearMonth = "2025-03"; r.base = 4000;
        db.save(r);
        EditMonthActivity e = T.start(EditMonthActivity.class, new Intent().putExtra("ym", "2025-03"));
        // Month 13 fails the yyyy-MM check, so the screen stays open.
        T.type(T.root(e), "月份", "2025-13");
        T.click(T.root(e), "保 存");
        assertEquals("月份格式应为 yyyy-MM，如 2026-01", T.toast());
        assertFalse(e.isFinishing());
        T.type(T.root(e), "月份", "2025-04");
        T.click(T.root(e), "保 存");
        // Saving under a new month moves the record: the old key is gone and the base carries
        // over.
        assertNull(db.get("2025-03"));
        assertEquals(4000, db.get("2025-04").base, 0);

        e = T.start(EditMonthActivity.class, new Intent().putExtra("ym", "2025-04"));
        T.click(T.root(e), "删除这个月");
        // Delete asks for confirmation, and the positive button removes the month.
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(db.get("2025-04"));
        assertTrue(db.all().isEmpty());
    }
}
