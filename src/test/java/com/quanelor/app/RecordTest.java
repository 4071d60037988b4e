/*
 * Exercises the record screens end to end: AddRecordActivity's calculator, category grid, checks
 * and voice input, and MainActivity's list with long-press edit and delete, search, month paging,
 * ledger switching and the chart tab. Records are either entered through the UI or written
 * straight into Db with the record helper. Each test then checks Db, the shown texts or the latest
 * toast. Ledger 1 is the ledger the screens use unless Prefs names another.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Jobs 2–7 and 25: add, edit, delete, search, month ‹ ›, ledger switch, charts, voice input. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Opened over the test application before each test; rows seeded here and rows saved through
     * the UI go through this same database.
     */
    private Db db;
    /**
     * Same yyyy-MM-dd form as Record.day, so it can be compared with stored days and places seeded
     * records in the current month.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());

    @Before public void setUp() { db = new Db(RuntimeEnvironment.getApplication()); }

    /**
     * Builds and inserts a row and returns the id addRecord gives, which the edit and delete
     * checks look up later.
     */
    private long record(long ledger, String type, String cat, double amount, String day, String note) {
        Db.Record r = new Db.Record();
        r.ledgerId = ledger; r.type = type; r.category = cat; r.amount = amount; r.day = day; r.note = note;
        return db.addRecord(r);
    }

    @Test public void addsARecordThroughTheCalculatorAndCategoryGrid() {
        AddRecordActivity a = T.start(AddRecordActivity.class);
        EditText amount = T.get(a, "etAmount");
        amount.performClick();
        // Runs the queued work from the click so the calculator dialog is showing before its view
        // is read.
        T.idle();
        View calc = T.dialogView();
        // Keys 1 2 . 5 + 3 = evaluate 12.5 + 3 to 15.5.
        for (String k : new String[]{"1", "2", ".", "5", "+", "3", "="}) T.click(calc, k);
        T.click(calc, "确认金额");
        assertEquals("15.5", amount.getText().toString());
        // No type is clicked, so the record keeps the default type, asserted as out below.
        T.click(T.root(a), "餐饮");
        ((EditText) T.get(a, "etNote")).setText("早饭");
        T.click(T.root(a), "保 存");
        // The toast shows the amount with two decimals.
        assertEquals("已记一笔：餐饮 ¥15.50", T.toast());
        assertTrue(a.isFinishing());
        Db.Record r = db.allRecordsOfLedger(1).get(0);
        assertEquals(15.5, r.amount, 0);
        assertEquals("out", r.type);
        assertEquals(today, r.day);
        assertEquals("早饭", r.note);
    }

    @Test public void refusesAnEmptyAmountAMissingCategoryAndTooLargeAnAmount() {
        AddRecordActivity a = T.start(AddRecordActivity.class);
        T.click(T.root(a), "餐饮");
        // The amount is still empty here, so the amount rule fires even though a category is
        // chosen.
        T.click(T.root(a), "保 存");
        assertEquals("金额要大于 0", T.toast());
        ((EditText) T.get(a, "etAmount")).setText("1000000000");
        T.click(T.root(a), "保 存");
        // 1000000000 is over MAX_AMOUNT.
        assertEquals("金额过大，请重新输入", T.toast());
        T.click(T.root(a), "收入"); // switching the type drops the category
        ((EditText) T.get(a, "etAmount")).setText("5");
        T.click(T.root(a), "保 存");
        assertEquals("选一个分类", T.toast());
        assertFalse(a.isFinishing());
        assertTrue(db.allRecordsOfLedger(1).isEmpty());
        // MAX_AMOUNT itself is accepted, so the upper bound is inclusive; NaN is rejected below.
        assertTrue(AddRecordActivity.validAmount(AddRecordActivity.MAX_AMOUNT));
        assertFalse(AddRecordActivity.validAmount(Double.NaN));
    }

    @Test public void calculatorEvaluatesByPrecedenceAndRejectsBadInput() throws Exception {
        AddRecordActivity a = T.start(AddRecordActivity.class);
        // evalExpr is private and is reached by reflection; any exception it throws arrives
        // wrapped in InvocationTargetException.
        Method eval = AddRecordActivity.class.getDeclaredMethod("evalExpr", String.class);
        eval.setAccessible(true);
        // Multiplication binds tighter: 3*4 first, then 2+12.
        assertEquals(14.0, (double) eval.invoke(a, "2+3*4"), 0);
        // Subtraction runs left to right: (10-3)-2 = 5, not 10-(3-2) = 9.
        assertEquals(5.0, (double) eval.invoke(a, "10-3-2"), 0);
        // A leading minus negates the bracketed sum.
        assertEquals(-5.0, (double) eval.invoke(a, "-(2+3)"), 0);
        assertEquals(9.0, (double) eval.invoke(a, "(1 + 2) * 3"), 0);
        // Division is not truncated: 5/2 gives 2.5.
        assertEquals(2.5, (double) eval.invoke(a, "5/2"), 0);
        // Division by zero, unbalanced brackets, an empty string, a trailing operator and a
        // doubled operator must all throw.
        for (String bad : new String[]{"1/0", "3)", "(1", "", "1+", "2**3"}) {
            // The AssertionError is not an InvocationTargetException, so it escapes the catch and
            // fails the test whenever a bad input is accepted.
            try { eval.invoke(a, bad); throw new AssertionError(bad + " accepted"); }
            catch (InvocationTargetException expected) { }
        }
        // "=" on a bad expression keeps the calculator open with a message.
        ((EditText) T.get(a, "etAmount")).performClick();
        T.idle();
        View calc = T.dialogView();
        for (String k : new String[]{"8", "/", "0", "="}) T.click(calc, k);
        // 8/0 divides by zero, which shows a toast while the dialog stays open.
        assertEquals("算式有误", T.toast());
        T.click(calc, "C");
        T.click(calc, "确认金额");
        // After C clears the display, confirming with nothing computed is refused.
        assertEquals("请先算好金额", T.toast());
    }

    @Test public void longPressEditsAndDeletesARecord() {
        long id = record(1, "out", "交通", 12, today, "");
        MainActivity m = T.start(MainActivity.class);
        T.longPress(T.root(m), "交通");
        // Item 0 of the row's menu is edit; it starts AddRecordActivity with the record's id as
        // recordId.
        T.item(T.dialog(), 0);
        Intent edit = T.next(m);
        assertEquals(id, edit.getLongExtra("recordId", 0));
        AddRecordActivity a = T.start(AddRecordActivity.class, edit);
        // A whole amount is shown without decimals.
        assertEquals("12", ((EditText) T.get(a, "etAmount")).getText().toString());
        T.click(T.root(a), "日用");
        T.click(T.root(a), "保存修改");
        assertEquals("日用", db.getRecord(id).category);

        m = T.start(MainActivity.class);
        T.longPress(T.root(m), "日用");
        // Item 1 is delete, which asks for confirmation before removing the row.
        T.item(T.dialog(), 1);
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(db.getRecord(id));
        assertEquals("已删除", T.toast());
        // With the only record gone, the month shows its empty-list text.
        assertNotNull(T.find(T.root(m), "本月还没有记账"));
    }

    @Test public void searchesMonthsAndLedgers() {
        Calendar c = Calendar.getInstance();
        // Setting the day to 1 before stepping back gives the first day of the previous month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        String prevDay = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
        record(1, "out", "餐饮", 30, prevDay, "火锅");
        record(1, "in", "工资", 800, today, "");
        long site = db.addLedger("工地");
        // This record belongs to the second ledger and must not appear until that ledger is
        // chosen.
        record(site, "out", "购物", 66, today, "水泥");
        MainActivity m = T.start(MainActivity.class);
        View root = T.root(m);
        assertNotNull(T.find(root, "¥800.00"));
        // Last month's record is not listed while the current month is shown.
        assertNull(T.find(root, "火锅"));

        ((EditText) T.find(root, "搜索分类或备注")).setText("火锅");
        // The previous month's note is still found, so search is not limited to the shown month.
        assertNotNull(T.find(root, "搜索「火锅」共 1 笔"));
        ((EditText) T.find(root, "搜索分类或备注")).setText("");

        // ‹ moves back one month; Calendar months count from 0, hence the +1 in the title.
        T.click(root, "‹");
        assertNotNull(T.find(root, c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"));
        assertNotNull(T.find(root, "火锅"));
        // Returns to the current month before the ledger switch.
        T.click(root, "›");

        T.click(root, "默认账本");
        // Item 1 in the picker is the second ledger; choosing it saves it in Prefs as the current
        // ledger.
        T.item(T.dialog(), 1);
        assertEquals(site, new Prefs(m).currentLedger());
        assertNotNull(T.find(root, "📒 工地"));
        assertNotNull(T.find(root, "水泥"));
        // Ledger 1's income is no longer shown.
        assertNull(T.find(root, "¥800.00"));
    }

    @Test public void chartTabShowsTrendPieAndRanking() {
        record(1, "out", "餐饮", 30, today, "");
        record(1, "out", "交通", 10, today, "");
        MainActivity m = T.start(MainActivity.class);
        View root = T.root(m);
        T.click(root, "图表");
        assertNotNull(T.find(root, "本月支出"));
        TrendChartView trend = T.first(root, TrendChartView.class);
        int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The month trend holds one point per day of the month.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), trend.points.size());
        // Today's point sums both records, 30 + 10 = 40, at index dayOfMonth - 1 since the points
        // start at day 1.
        assertEquals(40, trend.points.get(dayOfMonth - 1).value, 0);
        assertNotNull(T.first(root, PieChartView.class));
        List<String> texts = T.texts(root);
        // 餐饮 at 30 must be listed before 交通 at 10.
        assertTrue(texts.indexOf("餐饮") < texts.indexOf("交通")); // ranked by total
        T.click(root, "年");
        assertNotNull(T.find(root, Calendar.getInstance().get(Calendar.YEAR) + "年合计"));
        // The year view holds 12 points, one per month.
        assertEquals(12, T.first(root, TrendChartView.class).points.size());
        T.click(root, "周");
        assertNotNull(T.find(root, "本周合计"));
        // The week view holds seven points.
        assertEquals(7, T.first(root, TrendChartView.class).points.size());
        T.click(root, "收入");
        assertNotNull(T.find(root, "本周合计"));
        // Switching to income keeps the week range and shows no expense total.
        assertNull(T.find(root, "¥40.00"));
    }

    @Test public void voiceResultFillsAmountNoteAndType() {
        AddRecordActivity a = T.start(AddRecordActivity.class);
        T.click(T.root(a), "🎤 语音记账");
        Intent asked = T.next(a);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("工资 5000.5");
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The number in the heard phrase fills the amount, and the whole phrase becomes the note.
        assertEquals("5000.5", ((EditText) T.get(a, "etAmount")).getText().toString());
        assertEquals("工资 5000.5", ((EditText) T.get(a, "etNote")).getText().toString());
        // For this phrase the type switches to income.
        assertEquals("in", T.get(a, "type"));
    }
}
