/*
 * Per-person summary of debts and gifts. It loads the merged list from Db.combinedContacts in
 * onCreate and draws one card per contact, or a placeholder when the list is empty.
 */
package com.quanelor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/** 往来对账：债务 + 人情按人合并，一人一张卡，净额 = 借出未还 + 收礼 − 借入未还 − 送礼。 */
public class CombinedActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        sv.addView(root); setContentView(sv);
        TextView title = Ui.tv(this, "往来对账", 22, Ui.TEXT, Typeface.BOLD);
        title.setPadding(p, p, p, Ui.dp(this, 8)); root.addView(title);

        // Loaded only in onCreate, so the cards show the data as it was when the screen was
        // created.
        List<Db.CombinedContact> list = new Db(this).combinedContacts();
        if (list.isEmpty()) {
            TextView e = Ui.tv(this, "还没有往来记录\n记一笔债务或人情后这里按人汇总", 14, Ui.GRAY, Typeface.NORMAL);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            // Returning early leaves only the title and the hint on screen.
            root.addView(e); return;
        }
        for (Db.CombinedContact c : list) {
            LinearLayout card = Ui.cardBox(this);
            // The count shows how many entries were merged into this person's card.
            card.addView(Ui.tv(this, c.name + "（" + c.count + "笔）", 16, Ui.TEXT, Typeface.BOLD));
            card.addView(Ui.detailRow(this, "借出未还", Ui.money(c.receivableRemain), Ui.GREEN));
            card.addView(Ui.detailRow(this, "借入未还", Ui.money(c.payableRemain), Ui.RED));
            card.addView(Ui.detailRow(this, "收礼", Ui.money(c.giftIn), Ui.TEXT));
            card.addView(Ui.detailRow(this, "送礼", Ui.money(c.giftOut), Ui.TEXT));
            // A net of exactly 0 is shown green, the same as a positive one.
            card.addView(Ui.detailRow(this, "净额", Ui.money(c.net()), c.net() >= 0 ? Ui.GREEN : Ui.RED));
            root.addView(card);
        }
    }
}
