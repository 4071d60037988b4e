/*
 * Shows debts owed to and by the user as a scrollable list of cards, with a totals strip and a
 * three-way filter, and lets each debt be repaid, edited, deleted or have its photos opened.
 * render rebuilds the whole screen from Db each time it runs: on create, on resume, after a filter
 * tap, after a repayment and after a deletion. Apart from storage, the only state is the current
 * filter. Adding and editing happen in AddDebtActivity and photo handling in DebtImageActivity,
 * and the onResume re-render picks up their changes when the user comes back.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.content.Intent;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 债务应收应付：记一笔借出/欠款，可登记还款、查看剩余待还、编辑/删除。
 */
public class DebtActivity extends AppCompatActivity {
    /**
     * Opened once in onCreate and used for every read and write on this screen.
     */
    private Db db;
    private LinearLayout content;
    /**
     * Passed unchanged to db.debts in render and compared against the keys in the filter buttons'
     * table; it survives re-renders because only views are rebuilt.
     */
    private String filter = "all"; // all | receivable | payable

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(content);
        setContentView(sv);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the add/edit or photo screen lands here, so the list and totals reflect
        // whatever those screens saved.
        render();
    }

    private void render() {
        // Clearing first means repeated calls never duplicate views, which matters because
        // onCreate and onResume both call render on first launch.
        content.removeAllViews();
        int p = Ui.dp(this, 16);

        LinearLayout head = Ui.row(this);
        head.setPadding(p, p, p, Ui.dp(this, 4));
        head.addView(Ui.tv(this, "💰 债务应收应付", 22, Ui.TEXT, Typeface.BOLD),
                Ui.lpw(1));
        Button add = Ui.primaryBtn(this, "＋ 记一笔");
        add.setOnClickListener(v -> startActivity(
                new Intent(this, AddDebtActivity.class)));
        head.addView(add);
        content.addView(head);

        // 顶部汇总
        double[] t = db.debtTotals();
        // Index 0 is used as the outstanding receivable sum and index 1 as the outstanding payable
        // sum; the net column is their difference, so 500 receivable and 200 payable shows 300.
        double receivable = t[0];
        double payable = t[1];
        LinearLayout card = Ui.cardBox(this);
        LinearLayout sum = new LinearLayout(this);
        sum.setOrientation(LinearLayout.HORIZONTAL);
        sum.addView(statCol("应收未收", receivable, Ui.GREEN));
        sum.addView(statCol("应付未付", payable, Ui.RED));
        sum.addView(statCol("净额", receivable - payable, Ui.TEXT));
        card.addView(sum);
        content.addView(card);

        // 筛选
        LinearLayout filt = new LinearLayout(this);
        filt.setOrientation(LinearLayout.HORIZONTAL);
        filt.setGravity(Gravity.CENTER);
        filt.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8));
        String[][] fs = {{"all", "全部"}, {"receivable", "应收"}, {"payable", "应付"}};
        for (String[] f : fs) {
            Button fb = Ui.outlineBtn(this, f[1]);
            // The button whose key equals the current filter gets a solid blue background and
            // white text, while the other two stay outlined.
            boolean active = filter.equals(f[0]);
            fb.setTextColor(active ? Color.WHITE : Ui.BLUE);
            fb.setBackground(Ui.card(active ? Ui.BLUE : Color.WHITE, 20, this));
            // Each listener captures its own row of fs, so tapping "应收" sets filter to
            // "receivable" and redraws everything, including these button styles.
            fb.setOnClickListener(v -> {
                filter = f[0];
                render();
            });
            filt.addView(fb);
        }
        content.addView(filt);

        List<Db.Debt> list = db.debts(filter);
        // With no matching rows the placeholder is shown and render stops before adding cards.
        if (list.isEmpty()) {
            TextView e = Ui.tv(this, "还没有债务记录\n点右上「＋ 记一笔」添加借出或欠款", 14, Ui.GRAY, Typeface.NORMAL);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            content.addView(e);
            return;
        }
        for (Db.Debt d : list) content.addView(debtRow(d));
    }

    private LinearLayout statCol(String label, double v, int color) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the three summary columns split the card width equally,
        // whatever the length of each amount.
        c.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(Ui.tv(this, label, 12, Ui.GRAY, Typeface.NORMAL));
        TextView val = Ui.tv(this, Ui.money(v), 17, color, Typeface.BOLD);
        val.setGravity(Gravity.CENTER);
        c.addView(val);
        return c;
    }

    private LinearLayout debtRow(Db.Debt d) {
        boolean rec = d.isReceivable();
        int color = rec ? Ui.GREEN : Ui.RED;

        LinearLayout c = Ui.cardBox(this);
        LinearLayout r = Ui.row(this);

        TextView ico = Ui.tv(this, rec ? "💰" : "💳", 20, color, Typeface.BOLD);
        LinearLayout.LayoutParams ip = Ui.lp(-2, -2);
        ip.setMargins(0, 0, Ui.dp(this, 10), 0);
        ico.setLayoutParams(ip);
        r.addView(ico);

        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(Ui.dp(this, 4), 0, 0, 0);
        // A null or empty party falls back to a generic label based on direction, so the title
        // line is never blank.
        mid.addView(Ui.tv(this, d.party == null || d.party.isEmpty()
                ? (rec ? "别人欠我" : "我欠别人") : d.party, 16, Ui.TEXT, Typeface.BOLD));
        String sub = (rec ? "应收" : "应付");
        // Note and start date are appended only when non-empty, each after " · "; a receivable
        // with a note but no date reads "应收 · note".
        if (d.note != null && !d.note.isEmpty()) sub += " · " + d.note;
        if (d.startDate != null && !d.startDate.isEmpty()) sub += " · " + d.startDate;
        mid.addView(Ui.tv(this, sub, 12, Ui.GRAY, Typeface.NORMAL));
        r.addView(mid, Ui.lpw(1));

        // closed == 1 marks the debt settled and greys the chip; any other value shows it as in
        // progress in the direction colour.
        TextView st = Ui.tv(this, d.closed == 1 ? "已结清" : "进行中", 12,
                d.closed == 1 ? Ui.GRAY : color, Typeface.BOLD);
        st.setBackground(Ui.card(d.closed == 1 ? 0xFFeeeeee
                : (rec ? 0xFFe6f7ee : 0xFFfdecea), 8, this));
        st.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        r.addView(st);
        c.addView(r);

        LinearLayout amt = Ui.row(this);
        amt.setPadding(0, Ui.dp(this, 6), 0, 0);
        amt.addView(Ui.tv(this, "总额 " + Ui.money(d.amount), 14, Ui.TEXT, Typeface.NORMAL),
                Ui.lpw(1));
        amt.addView(Ui.tv(this, "已还 " + Ui.money(d.repaid) + " / 剩余 " + Ui.money(d.remain()), 13,
                color, Typeface.BOLD), Ui.lpw(1));
        c.addView(amt);

        // 借条 / 欠条照片：有图时显示入口，点开查看/上传
        if (d.images != null && !d.images.isEmpty()) {
            List<String> paths = Db.parseImages(d.images);
            if (!paths.isEmpty()) {
                LinearLayout ph = Ui.row(this);
                ph.setPadding(0, Ui.dp(this, 6), 0, 0);
                ph.addView(Ui.tv(this, "📷 " + paths.size() + " 张借条/欠条", 12, Ui.GRAY, Typeface.NORMAL),
                        Ui.lpw(1));
                ph.addView(Ui.tv(this, "查看 ›", 12, Ui.BLUE, Typeface.BOLD));
                ph.setClickable(true);
                // Because this row has its own listener, tapping it opens the photo page directly
                // instead of the card's action menu.
                ph.setOnClickListener(v -> openImages(d));
                c.addView(ph);
            }
        }

        c.setOnClickListener(v -> openMenu(d));
        return c;
    }

    private void openMenu(Db.Debt d) {
        // Repayment is offered only for unsettled debts and the photo entry only when the images
        // parse to a non-empty list, so the menu length varies.
        java.util.ArrayList<CharSequence> ops = new java.util.ArrayList<>();
        if (d.closed != 1) ops.add("💵 还款");
        ops.add("✏ 编辑");
        ops.add("🗑 删除");
        if (!Db.parseImages(d.images).isEmpty()) ops.add("📷 查看照片");
        ops.add("取消");
        CharSequence[] a = ops.toArray(new CharSequence[0]);
        new AlertDialog.Builder(this)
                .setTitle((d.isReceivable() ? "应收 · " : "应付 · ") + (d.party == null ? "" : d.party))
                .setItems(a, (x, which) -> {
                    // Actions are matched on the label's leading emoji rather than on which,
                    // because positions shift with the optional entries; for a settled debt
                    // without photos index 0 is edit. "取消" matches no prefix and just closes the
                    // dialog.
                    String op = a[which].toString();
                    if (op.startsWith("💵")) repay(d);
                    else if (op.startsWith("✏")) edit(d);
                    else if (op.startsWith("🗑")) del(d);
                    else if (op.startsWith("📷")) openImages(d);
                }).show();
    }

    /** 打开借条/欠条照片管理页 */
    private void openImages(Db.Debt d) {
        Intent i = new Intent(this, DebtImageActivity.class);
        i.putExtra("id", d.id);
        startActivity(i);
    }

    /** 登记一笔还款 */
    private void repay(Db.Debt d) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("还款 · " + (d.party == null ? "" : d.party));
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 4));

        // d is the snapshot taken when the card was built, so the remaining amount shown and
        // checked here comes from that render.
        form.addView(Ui.tv(this, "剩余待还 " + Ui.money(d.remain()), 13, Ui.GRAY, Typeface.NORMAL));
        EditText amt = Ui.input(this, "");
        amt.setHint("本次还款金额");
        LinearLayout.LayoutParams ap = Ui.lp(-1, -2);
        ap.setMargins(0, Ui.dp(this, 8), 0, 0);
        form.addView(amt, ap);
        EditText note = Ui.textInput(this, "", "备注（可选）");
        LinearLayout.LayoutParams np = Ui.lp(-1, -2);
        np.setMargins(0, Ui.dp(this, 8), 0, 0);
        form.addView(note, np);

        builder.setView(form);
        builder.setPositiveButton("确认还款", (x, w) -> {
            String s = amt.getText().toString().trim();
            if (s.isEmpty()) {
                Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
                return;
            }
            double v;
            try {
                v = Double.parseDouble(s);
            } catch (Exception e) {
                Toast.makeText(this, "金额无效", Toast.LENGTH_SHORT).show();
                return;
            }
            // parseDouble accepts "NaN" and "Infinity", so finiteness is checked as well as
            // positivity.
            if (!Double.isFinite(v) || v <= 0) {
                Toast.makeText(this, "金额需大于 0", Toast.LENGTH_SHORT).show();
                return;
            }

            // The remaining amount must be positive and the payment may not exceed it: with 300
            // remaining, 300 is accepted and 350 is rejected with the remaining amount in the
            // message.
            double remain = d.remain();
            if (remain <= 0) {
                Toast.makeText(this, "这笔债务已结清，无需再还", Toast.LENGTH_SHORT).show();
                return;
            }
            if (v > remain) {
                Toast.makeText(this, "还款不能超过剩余待还 " + Ui.money(remain),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The repayment is dated today in yyyy-MM-dd form, and the optional note is stored
            // trimmed, possibly empty.
            String td = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    .format(new Date());
            db.addRepayment(d.id, v, td, note.getText().toString().trim());
            Toast.makeText(this, "已记录还款 " + Ui.money(v), Toast.LENGTH_SHORT).show();
            // Re-rendering reloads every debt, so the totals, the row's repaid and remaining
            // figures and the status chip all come fresh from storage.
            render();
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void edit(Db.Debt d) {
        Intent i = new Intent(this, AddDebtActivity.class);
        // The same screen used for adding is started with this debt's id; onResume redraws the
        // list when it returns.
        i.putExtra("id", d.id);
        startActivity(i);
    }

    private void del(Db.Debt d) {
        new AlertDialog.Builder(this)
                .setMessage("删除这条债务记录？还款历史也会一并删除。")
                .setPositiveButton("删除", (x, w) -> {
                    // The record is removed only after confirmation, and the redraw drops it from
                    // the totals at once.
                    db.deleteDebt(d.id);
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                    render();
                })
                .setNegativeButton("取消", null).show();
    }
}
