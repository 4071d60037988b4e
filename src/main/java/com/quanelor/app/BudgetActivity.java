/*
 * Shows and edits the spending budget for the current ledger in the current month. It reads the
 * budget and this month's outgoing total from Db, shows them in a card, and on save writes the
 * typed amount back with setBudget and closes.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 预算设置：当前账本本月的支出预算；填 0 或留空即取消。 */
public class BudgetActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Db db = new Db(this);
        long ledgerId = new Prefs(this).currentLedger();
        // The month key is fixed when the screen opens, so a save after a month change still
        // targets the month shown.
        String ym = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
        // Both values use the same yyyy-MM and ledger, so the card compares like with like.
        double budget = db.getBudget(ym, ledgerId), spent = db.sumOfMonth(ym, Db.TYPE_OUT, ledgerId);
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p); sv.addView(root); setContentView(sv);

        root.addView(Ui.tv(this, "预算设置", 22, Ui.TEXT, Typeface.BOLD));
        TextView hint = Ui.tv(this, "本月（" + ym + "）支出预算，超了会在明细页提醒。填 0 或留空即取消。", 13, Ui.GRAY, Typeface.NORMAL);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14)); root.addView(hint);

        LinearLayout card = Ui.cardBox(this);
        // A budget of 0 or below is shown as not set.
        card.addView(Ui.detailRow(this, "本月预算", budget > 0 ? Ui.money(budget) : "未设置", Ui.TEXT));
        // Spending turns red only when a budget above 0 is exceeded; e.g. budget 1000 and spent
        // 1200.50 is red, while any spending with no budget stays plain.
        card.addView(Ui.detailRow(this, "本月已花", Ui.money(spent), spent > budget && budget > 0 ? Ui.RED : Ui.TEXT));
        root.addView(card);

        // trim prefills 500.0 as "500"; with no budget the field starts empty.
        EditText amt = Ui.input(this, budget > 0 ? Ui.trim(budget) : "");
        amt.setHint("预算金额（¥）");
        LinearLayout.LayoutParams alp = Ui.lp(-1, -2); alp.setMargins(0, Ui.dp(this, 12), 0, 0);
        root.addView(amt, alp);

        Button save = Ui.primaryBtn(this, "保 存");
        LinearLayout.LayoutParams slp = Ui.lp(-1, Ui.dp(this, 50)); slp.setMargins(0, Ui.dp(this, 20), 0, 0);
        save.setOnClickListener(v -> {
            double val;
            // A blank field counts as 0; text Double.parseDouble rejects shows a toast and keeps
            // the screen open without saving.
            try { String s = amt.getText().toString().trim(); val = s.isEmpty() ? 0 : Double.parseDouble(s); }
            catch (Exception e) { Toast.makeText(this, "金额无效", Toast.LENGTH_SHORT).show(); return; }
            db.setBudget(ym, ledgerId, val);
            // Any value of 0 or below gets the cancelled message.
            Toast.makeText(this, val > 0 ? "预算已设为 " + Ui.money(val) : "已取消本月预算", Toast.LENGTH_SHORT).show();
            finish();
        });
        root.addView(save, slp);
    }
}
