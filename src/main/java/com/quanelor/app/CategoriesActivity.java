/*
 * Manages the expense and income category lists. The type field picks which list is shown, the two
 * tab buttons switch it, and render rebuilds the tab styles and the list from db.categories(type).
 * Adding and deleting both go through Db and then call render, so the list is reread from the
 * database after every change made here.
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

import androidx.appcompat.app.AppCompatActivity;

/** 分类管理：支出 / 收入两组，可添加、删除。 */
public class CategoriesActivity extends AppCompatActivity {
    private Db db;
    /**
     * Starts on the expense list; a new category is added under whichever type is selected when
     * the add button is tapped.
     */
    private String type = Db.TYPE_OUT;
    private LinearLayout listBox;
    private Button btnOut, btnIn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p); sv.addView(root); setContentView(sv);
        root.addView(Ui.tv(this, "分类管理", 22, Ui.TEXT, Typeface.BOLD));

        LinearLayout tab = new LinearLayout(this); tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 8));
        // Both buttons must exist before the first render, which restyles them.
        btnOut = Ui.outlineBtn(this, "支出"); btnIn = Ui.outlineBtn(this, "收入");
        btnOut.setOnClickListener(v -> { type = Db.TYPE_OUT; render(); });
        btnIn.setOnClickListener(v -> { type = Db.TYPE_IN; render(); });
        tab.addView(btnOut); tab.addView(btnIn); root.addView(tab);

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);

        LinearLayout add = Ui.row(this); add.setPadding(0, Ui.dp(this, 16), 0, 0);
        final EditText name = Ui.textInput(this, "", "新分类名称");
        add.addView(name, Ui.lpw(1));
        Button ab = Ui.primaryBtn(this, "添加");
        LinearLayout.LayoutParams alp = Ui.lp(-2, -2); alp.setMargins(Ui.dp(this, 10), 0, 0, 0);
        ab.setOnClickListener(v -> {
            // Names that are blank after trimming are ignored; duplicates are not checked here and
            // go straight to addCategory.
            String n = name.getText().toString().trim(); if (n.isEmpty()) return;
            db.addCategory(n, type); name.setText(""); render();
        });
        add.addView(ab, alp); root.addView(add);
        // The first render fills the list and highlights the expense tab.
        render();
    }

    private void render() {
        boolean out = Db.TYPE_OUT.equals(type);
        // The selected tab gets a blue fill with white text, the other a white fill with blue
        // text.
        btnOut.setTextColor(out ? Color.WHITE : Ui.BLUE); btnOut.setBackground(Ui.card(out ? Ui.BLUE : Color.WHITE, 20, this));
        btnIn.setTextColor(!out ? Color.WHITE : Ui.BLUE); btnIn.setBackground(Ui.card(!out ? Ui.BLUE : Color.WHITE, 20, this));
        // The list is cleared and rebuilt in full on each render rather than patched.
        listBox.removeAllViews();
        for (Db.Category c : db.categories(type)) {
            LinearLayout row = Ui.row(this); row.setBackground(Ui.card(Color.WHITE, 12, this));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.setMargins(0, Ui.dp(this, 4), 0, Ui.dp(this, 4)); row.setLayoutParams(lp);
            row.addView(Ui.tv(this, c.name, 15, Ui.TEXT, Typeface.NORMAL), Ui.lpw(1));
            TextView del = Ui.tv(this, "删除", 13, Ui.RED, Typeface.NORMAL);
            // Deletion asks first; the lambda captures this row's c, so the id deleted is the one
            // tapped even though rows are rebuilt afterwards.
            del.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("删除分类「" + c.name + "」？已记的账不受影响。")
                    .setPositiveButton("删除", (d, w) -> { db.deleteCategory(c.id); render(); })
                    .setNegativeButton("取消", null).show());
            row.addView(del);
            listBox.addView(row);
        }
    }
}
