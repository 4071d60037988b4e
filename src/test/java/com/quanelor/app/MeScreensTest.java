/*
 * Checks four screens reached from the Me tab. BudgetActivity's monthly budget must appear on the
 * main screen as remaining or over-budget text, and clearing it removes that line.
 * CategoriesActivity's edits must show in AddRecordActivity's grid when it comes back.
 * CombinedActivity must merge debts and gifts by person, and AboutActivity must show the version,
 * open its link and copy an ID. The tests share one db built on the application context.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Jobs 13, 16, 17 and 21: budgets, the combined view, categories, About. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {
    private final Db db = new Db(RuntimeEnvironment.getApplication());
    /**
     * Records dated today fall in the current month, which is the month the budget screens
     * measure.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());

    @Test public void budgetSetThenDetailWarnsOverBudgetAndZeroClearsIt() {
        Db.Record r = new Db.Record();
        r.type = "out"; r.category = "购物"; r.amount = 120; r.day = today;
        db.addRecord(r);
        BudgetActivity b = T.start(BudgetActivity.class);
        assertNotNull(T.find(T.root(b), "¥120.00"));
        ((EditText) T.find(T.root(b), "预算金额")).setText("200");
        T.click(T.root(b), "保 存");
        View detail = T.root(T.start(MainActivity.class));
        // Spending 120 against a budget of 200 leaves 80.
        assertNotNull(T.find(detail, "本月预算 ¥200.00，已花 ¥120.00，还剩 ¥80.00"));

        b = T.start(BudgetActivity.class);
        ((EditText) T.find(T.root(b), "200")).setText("100");
        T.click(T.root(b), "保 存");
        detail = T.root(T.start(MainActivity.class));
        // Spending 120 against a budget of 100 is over by 20.
        assertNotNull(T.find(detail, "⚠ 已超预算！支出 ¥120.00 / 预算 ¥100.00（超 ¥20.00）"));

        b = T.start(BudgetActivity.class);
        ((EditText) T.find(T.root(b), "100")).setText("");
        T.click(T.root(b), "保 存");
        assertEquals("已取消本月预算", T.toast());
        assertNull(T.find(T.root(T.start(MainActivity.class)), "预算"));
    }

    @Test public void categoryAddedAndDeletedAndTheGridFollows() {
        ActivityController<AddRecordActivity> ctl = Robolectric.buildActivity(AddRecordActivity.class).setup();
        AddRecordActivity add = ctl.get();
        T.click(T.root(add), "设置");
        Intent manage = T.next(add);
        CategoriesActivity c = T.start(CategoriesActivity.class, manage);
        T.click(T.root(c), "收入");
        EditText name = (EditText) T.find(T.root(c), "新分类名称");
        name.setText("   ");
        // A name made only of spaces must add nothing; only "奖金" may be added to income.
        T.click(T.root(c), "添加");
        name.setText("奖金");
        T.click(T.root(c), "添加");
        assertNotNull(T.find(T.root(c), "奖金"));
        T.click(T.root(c), "支出");
        T.click(T.root(c), "删除"); // the first expense category, 餐饮
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(T.find(T.root(c), "餐饮"));
        // These counts reflect exactly one expense deletion and one income addition.
        assertEquals(7, db.categories("out").size());
        assertEquals(8, db.categories("in").size());

        // Running the paused form through restart and resume plays the return from category
        // management, and the grid must reload to drop the deleted category and show the new one.
        ctl.pause().stop().restart().start().resume(); // back from category management
        assertNull(T.find(T.root(add), "餐饮"));
        T.click(T.root(add), "收入");
        assertNotNull(T.find(T.root(add), "奖金"));
    }

    @Test public void combinedMergesDebtsAndGiftsPerPerson() {
        assertNotNull(T.find(T.root(T.start(CombinedActivity.class)), "还没有往来记录"));
        Db.Debt d = new Db.Debt();
        // The trailing space in the debt's party must still match the gift name "张三", so all three
        // entries fall under one person.
        d.party = "张三 "; d.amount = 500; d.type = Db.DEBT_RECEIVABLE;
        db.addDebt(d);
        Db.Gift g = new Db.Gift();
        g.name = "张三"; g.amount = 300; g.type = Db.GIFT_OUT;
        db.addGift(g);
        g.amount = 200; g.type = Db.GIFT_IN;
        // Reusing the same object for a second insert must add a second gift, as the count of 3
        // shows.
        db.addGift(g);
        String all = T.all(T.root(T.start(CombinedActivity.class)));
        // Net is 500 lent, minus 0 borrowed, plus 200 received, minus 300 given, which is 400.
        assertEquals("往来对账|张三（3笔）|借出未还|¥500.00|借入未还|¥0.00|收礼|¥200.00|送礼|¥300.00|净额|¥400.00", all);
    }

    @Test public void aboutShowsTheVersionOpensTheLinkAndCopiesTheWeChatId() {
        AboutActivity a = T.start(AboutActivity.class);
        assertNotNull(T.find(T.root(a), "v1.0"));
        T.click(T.root(a), "🔗");
        assertEquals(Intent.ACTION_VIEW, T.next(a).getAction());
        // The 💬 button must put the ID onto the clipboard as its first item.
        T.click(T.root(a), "💬");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("demo_wx", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
