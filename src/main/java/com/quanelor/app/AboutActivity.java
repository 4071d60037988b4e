/*
 * Builds the About screen entirely in code as a scrolling column. It holds a title, a tagline, a
 * card describing the app and its features, two tappable rows, and a card showing the version
 * string from Updater. Sizes go through Ui.dp so that paddings scale with screen density. The
 * helper actionRow gives both tappable rows the same white rounded card look, margins and click
 * wiring.
 */
package com.quanelor.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** 关于我们：介绍、联系方式与当前版本号 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // One 16dp padding is converted to pixels once and reused for all four sides of the root
        // column.
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(p, p, p, p);
        // The column sits inside the ScrollView so the feature list can scroll on short screens.
        // The ScrollView, not the column, becomes the content view.
        sv.addView(root); setContentView(sv);

        root.addView(Ui.tv(this, "关于我们", 22, Ui.TEXT, Typeface.BOLD));
        TextView sub = Ui.tv(this, "阿福小账本 · 让每一笔账都清清楚楚", 13, Ui.GRAY, Typeface.NORMAL);
        sub.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 16)); root.addView(sub);

        LinearLayout about = Ui.cardBox(this);
        about.addView(Ui.tv(this, "阿福小账本", 17, Ui.TEXT, Typeface.BOLD));
        TextView desc = Ui.tv(this, "一款简洁实用的个人记账工具，支持多账本、收支分类、债务应收应付、人情往来、往来对账、工资统计与数据备份导出。安卓版与网页版（PWA）数据互通。",
                14, Ui.TEXT, Typeface.NORMAL);
        desc.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 12)); about.addView(desc);
        String[] feats = {
            "📒 多账本：个人 / 工地 / 家庭，账目分开记",
            "💰 债务应收应付：借出 / 欠款 / 还款全记录",
            "🎁 人情记账：礼尚往来，婚丧嫁娶不糊涂",
            "🤝 往来对账：债务 + 人情按人合并，一笔算清",
            "📊 工资统计：底薪 + 加班 + 绩效，年度汇总",
            "🔄 数据互通：CSV 双向导入导出，安卓 / 网页同步"
        };
        // Each feature line gets 4dp of top padding to space it from the previous one.
        for (String f : feats) { TextView x = Ui.tv(this, f, 14, Ui.TEXT, Typeface.NORMAL); x.setPadding(0, Ui.dp(this, 4), 0, 0); about.addView(x); }
        root.addView(about);

        root.addView(actionRow("🔗 阿福产品（更多阿福出品） ›", Ui.BLUE,
            v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://products.example"))); } catch (Exception e) {} }));
        root.addView(actionRow("💬 微信：demo_wx（点击复制）", Ui.TEXT,
            v -> { try { ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the clipboard service comes back null, nothing is copied and no toast
                // appears; any other failure is swallowed by the catch.
                if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("wechat", "demo_wx")); Toast.makeText(this, "已复制微信：demo_wx", Toast.LENGTH_SHORT).show(); } } catch (Exception e) {} }));

        LinearLayout verCard = Ui.cardBox(this);
        verCard.addView(Ui.tv(this, "当前版本", 13, Ui.GRAY, Typeface.NORMAL));
        // The version text is whatever Updater.versionName returns with a leading v, e.g. a name
        // of 1.2.3 shows as v1.2.3.
        TextView ver = Ui.tv(this, "v" + Updater.versionName(this), 15, Ui.TEXT, Typeface.BOLD);
        ver.setPadding(0, Ui.dp(this, 4), 0, 0); verCard.addView(ver); root.addView(verCard);
    }

    /**
     * Builds one full-width tappable row: a white card with corner radius 12, 16dp by 15dp padding
     * and 12dp side margins. Its single label takes the whole width via weight 1, and the click
     * listener sits on the row, so the entire card responds to taps.
     */
    private LinearLayout actionRow(String title, int color, View.OnClickListener click) {
        LinearLayout row = Ui.row(this); row.setBackground(Ui.card(Color.WHITE, 12, this));
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        // -2 is WRAP_CONTENT, so each row's height follows its label.
        LinearLayout.LayoutParams lp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, -2); lp.setMargins(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        row.setLayoutParams(lp);
        row.addView(Ui.tv(this, title, 15, color, Typeface.NORMAL), Ui.lpw(1f));
        row.setOnClickListener(click); return row;
    }
}
