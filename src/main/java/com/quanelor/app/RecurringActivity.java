/*
 * Shows the recurring monthly entries of the current ledger and lets the user add, delete or
 * toggle them. onCreate builds a fixed header, an empty listBox and the add button, then calls
 * render(), which refills listBox from db.recurrences(ledgerId). Delete, toggle and add each write
 * to db first and then call render() again, so the list always reloads from the store. showAdd
 * builds a dialog form. Its save handler checks the input, clamps the day to 1–28 and inserts a
 * new active Recurrence.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/** 定时记账：每月固定日自动入账（房租/话费等）。 */
public class RecurringActivity extends AppCompatActivity {
    private Db db;
    private Prefs prefs;
    /**
     * Starts at 1, but onCreate replaces it with prefs.currentLedger() before the first render, so
     * every query and every new item uses the saved current ledger.
     */
    private long ledgerId = 1;
    /**
     * Holds only the item rows. render() can empty and rebuild it without touching the title, the
     * hint or the add button.
     */
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this); prefs = new Prefs(this); ledgerId = prefs.currentLedger();
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p); sv.addView(root); setContentView(sv);

        root.addView(Ui.tv(this, "定时记账", 22, Ui.TEXT, Typeface.BOLD));
        TextView hint = Ui.tv(this, "设置每月固定收支（如 房租、话费），到日子自动记一笔，并在「我的」里累计。", 13, Ui.GRAY, Typeface.NORMAL);
        hint.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 12)); root.addView(hint);

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);

        Button add = Ui.primaryBtn(this, "＋ 新增定时项");
        LinearLayout.LayoutParams alp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        alp.setMargins(0, Ui.dp(this, 16), 0, 0);
        add.setOnClickListener(v -> showAdd());
        root.addView(add, alp);
        // Runs only after listBox is created and attached, because render() uses it at once.
        render();
    }

    private void render() {
        // Removing the old rows first stops repeated render() calls from stacking duplicate rows.
        listBox.removeAllViews();
        List<Db.Recurrence> list = db.recurrences(ledgerId);
        if (list.isEmpty()) {
            TextView e = Ui.tv(this, "还没有定时项", 14, Ui.GRAY, Typeface.NORMAL);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 24));
            listBox.addView(e); return;
        }
        for (Db.Recurrence r : list) {
            LinearLayout row = Ui.row(this);
            row.setBackground(Ui.card(Color.WHITE, 12, this));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            LinearLayout.LayoutParams p = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, Ui.dp(this, 4), 0, Ui.dp(this, 4)); row.setLayoutParams(p);
            // Only the exact string "in" is shown as income. Any other type, including null-free
            // odd values, shows as expense.
            String sign = r.type.equals("in") ? "收 " : "支 ";
            // Example: an inactive "out" item with category 房租 and day 5 reads "支 房租 <Ui.money
            // amount>  每月 5 日（停用）". Active items get no suffix.
            String txt = sign + r.category + " " + Ui.money(r.amount) + "  每月 " + r.dayOfMonth + " 日" + (r.active ? "" : "（停用）");
            row.addView(Ui.tv(this, txt, 14, Ui.TEXT, Typeface.NORMAL), Ui.lpw(1f));
            TextView del = Ui.tv(this, "删除", 13, Ui.RED, Typeface.NORMAL);
            del.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
            del.setGravity(Gravity.CENTER);
            // Deletes by id right away, with no confirmation, then rebuilds the list from the
            // database.
            del.setOnClickListener(v -> { db.deleteRecurrence(r.id); render(); });
            row.addView(del);
            // 点整行切换启用/停用
            row.setOnClickListener(v -> { r.active = !r.active; db.updateRecurrence(r); render();
                Toast.makeText(this, r.active ? "已启用" : "已停用", Toast.LENGTH_SHORT).show(); });
            listBox.addView(row);
        }
    }

    private void showAdd() {
        // One-element array so the tab click lambdas can change it; it starts as "out" to match
        // the paint(bo, bi) call below.
        final String[] type = {"out"};
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); c.setPadding(p, p, p, p); sv.addView(c);

        LinearLayout tab = new LinearLayout(this); tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, 0, 0, Ui.dp(this, 8));
        Button bo = Ui.outlineBtn(this, "支出"); Button bi = Ui.outlineBtn(this, "收入");
        bo.setOnClickListener(v -> { type[0] = "out"; paint(bo, bi); });
        bi.setOnClickListener(v -> { type[0] = "in"; paint(bi, bo); });
        // The first paint call highlights 支出 so the tabs match type[0]'s starting value.
        tab.addView(bo); tab.addView(bi); c.addView(tab); paint(bo, bi);

        final EditText cat = Ui.textInput(this, "", "分类，如 房租");
        c.addView(labeled(c, "分类", cat));
        final EditText amt = Ui.input(this, "");
        c.addView(labeled(c, "金额（¥）", amt));
        // Pre-filled with 1. If the field is left alone the item lands on the 1st.
        final EditText day = Ui.input(this, "1");
        c.addView(labeled(c, "每月几号（1-28）", day));
        final EditText note = Ui.textInput(this, "", "备注（可选）");
        c.addView(labeled(c, "备注", note));

        new AlertDialog.Builder(this).setTitle("新增定时记账").setView(sv)
                .setPositiveButton("保存", (d, w) -> {
                    String name = cat.getText().toString().trim();
                    double money = 0;
                    // If the amount can't be parsed, money stays 0. The check below then rejects
                    // it and nothing is saved.
                    try { money = Double.parseDouble(amt.getText().toString().trim()); } catch (Exception e) {}
                    int dom = 1;
                    try { dom = Integer.parseInt(day.getText().toString().trim()); } catch (Exception e) {}
                    // Example: 31 becomes 28, and 0 or -3 becomes 1. Unparsable text is already 1.
                    // Day 28 exists in every month.
                    if (dom < 1) dom = 1; if (dom > 28) dom = 28;
                    // This return only leaves the click handler. The AlertDialog button still
                    // closes the dialog, so the typed values are lost and the user must open the
                    // form again.
                    if (name.isEmpty() || money <= 0) { Toast.makeText(this, "分类和金额要填好", Toast.LENGTH_SHORT).show(); return; }
                    Db.Recurrence r = new Db.Recurrence();
                    r.ledgerId = ledgerId; r.type = type[0]; r.category = name;
                    r.amount = money; r.dayOfMonth = dom; r.note = note.getText().toString().trim();
                    r.active = true; r.lastMonth = "";
                    // Inserts first, then re-renders, so the new row comes from the database and
                    // not from this local object.
                    db.addRecurrence(r); render();
                    Toast.makeText(this, "已添加，每月 " + dom + " 号自动记账", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * The first argument gets the filled blue look and the second gets the white outline look, so
     * the argument order decides which tab shows as selected.
     */
    private void paint(Button sel, Button other) {
        sel.setBackground(Ui.card(Ui.BLUE, 20, this)); sel.setTextColor(Color.WHITE);
        other.setBackground(Ui.card(Color.WHITE, 20, this)); other.setTextColor(Ui.BLUE);
    }
    /**
     * Wraps a bold grey label above the given field in a vertical block with an 8dp top margin.
     * The caller then adds the block to the form.
     */
    private LinearLayout labeled(LinearLayout parent, String label, EditText et) {
        LinearLayout w = new LinearLayout(this); w.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, Ui.dp(this, 8), 0, 0); w.setLayoutParams(p);
        TextView t = Ui.tv(this, label, 13, Ui.GRAY, Typeface.BOLD); t.setPadding(0, 0, 0, Ui.dp(this, 2));
        w.addView(t); w.addView(et, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return w;
    }
}
