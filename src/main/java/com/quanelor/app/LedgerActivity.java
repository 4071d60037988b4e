/*
 * Lists the account books from the database, marks the one stored as current in Prefs, and lets
 * the user add, switch to, rename or delete books. currentId mirrors the stored preference. Each
 * action updates the database, Prefs or both, sets currentId to match, and calls render to rebuild
 * the list. Book 1 is the default: it gets no delete button and becomes current again when the
 * current book is deleted.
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

/** 多账本：列出账本、切换当前、新建、重命名、删除。不同账本完全分开记账，互不干扰。 */
public class LedgerActivity extends AppCompatActivity {

    private Db db; private Prefs prefs; private LinearLayout listBox;
    /**
     * Id of the book marked as current; onCreate loads it from Prefs, so the 1 here is only an
     * initial value.
     */
    private long currentId = 1;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        db = new Db(this); prefs = new Prefs(this); currentId = prefs.currentLedger();
        int pad = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(pad, pad, pad, pad); sv.addView(c); setContentView(sv);

        c.addView(Ui.tv(this, "多账本", 22, Ui.TEXT, Typeface.BOLD));
        TextView tip = Ui.tv(this, "不同账本分开记账，互不干扰（如 个人账 / 工地开销 / 家庭账）", 13, Ui.GRAY, Typeface.NORMAL);
        tip.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 12)); c.addView(tip);

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        c.addView(listBox);

        // 新建账本
        LinearLayout add = Ui.row(this); add.setPadding(0, Ui.dp(this, 16), 0, 0);
        final EditText name = Ui.textInput(this, "", "新账本名称，如 工地开销");
        add.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        Button b = Ui.primaryBtn(this, "添加");
        LinearLayout.LayoutParams lp2 = Ui.lp(-2, -2); lp2.setMargins(Ui.dp(this, 10), 0, 0, 0);
        b.setOnClickListener(v -> {
            // Names that are blank after trimming are ignored without feedback; a new book becomes
            // current at once, both in Prefs and on screen.
            String n = name.getText().toString().trim(); if (n.isEmpty()) return;
            long id = db.addLedger(n); prefs.setCurrentLedger(id); currentId = id;
            name.setText(""); render();
            Toast.makeText(this, "已新建并切换到「" + n + "」", Toast.LENGTH_SHORT).show();
        });
        add.addView(b, lp2); c.addView(add);

        render();
    }

    /**
     * Clears listBox and rebuilds one row per book from db.ledgers() on each call; every row's
     * handlers capture that row's Ledger l, so they act on its id and name.
     */
    private void render() {
        listBox.removeAllViews();
        for (Db.Ledger l : db.ledgers()) {
            LinearLayout row = Ui.row(this); row.setBackground(Ui.card(Color.WHITE, 12, this));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.setMargins(0, Ui.dp(this, 4), 0, Ui.dp(this, 4)); row.setLayoutParams(lp);
            // The current row gets a check mark, blue bold text and a disabled "当前" button; every
            // other row gets an enabled "使用" button.
            boolean cur = l.id == currentId;
            TextView name = Ui.tv(this, (cur?"✓ ":"") + l.name, 16, cur?Ui.BLUE:Ui.TEXT, cur?Typeface.BOLD:Typeface.NORMAL);
            row.addView(name, Ui.lpw(1));
            Button use = Ui.outlineBtn(this, cur?"当前":"使用"); use.setEnabled(!cur);
            use.setOnClickListener(v -> { prefs.setCurrentLedger(l.id); currentId = l.id; render(); });
            row.addView(use);
            if (l.id != 1) { // 默认账本不可删
                TextView del = Ui.tv(this, "删除", 13, Ui.RED, Typeface.NORMAL);
                del.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4)); del.setGravity(Gravity.CENTER);
                del.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("删除「" + l.name + "」？其账单会并入默认账本，不丢失。")
                        .setPositiveButton("删除", (d, w) -> {
                            db.deleteLedger(l.id);
                            // If the deleted book was current, the selection falls back to book 1;
                            // Prefs is written either way, with the same value when another book
                            // was deleted.
                            if (currentId == l.id) currentId = 1;
                            prefs.setCurrentLedger(currentId); render();
                        }).setNegativeButton("取消", null).show());
                row.addView(del);
            }
            // 重命名：长按该行
            row.setOnLongClickListener(v -> {
                final EditText et = Ui.textInput(this, l.name, "改名");
                new AlertDialog.Builder(this).setTitle("重命名账本").setView(et)
                        .setPositiveButton("确定", (d, w) -> { String n = et.getText().toString().trim();
                            // An empty new name is ignored, and renaming doesn't change which book
                            // is current.
                            if (!n.isEmpty()) { db.renameLedger(l.id, n); render(); } })
                        .setNegativeButton("取消", null).show();
                // Returning true consumes the long press.
                return true;
            });
            listBox.addView(row);
        }
    }
}
