/*
 * Builds a four-tab gift ledger screen entirely in code: a scrolling content area above a bottom
 * tab bar, with home, statistics, contacts and settings pages. Every page comes from render(),
 * which clears the content area, draws the page chosen by the tab field and redraws the tab bar.
 * It runs on creation, on resume and after actions that change data. The home page keeps its
 * search keyword and in/out filter in fields, so they survive re-renders and a contact tap can
 * pre-fill them. Records and custom lists come from Db, views and money formatting from Ui, and
 * edits and photo viewing go to other activities by record id.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GiftActivity extends AppCompatActivity {
    /**
     * Tab ids also set the order of cells in the bottom bar; any value outside 0 to 3 falls
     * through to the settings page in render().
     */
    private static final int TAB_HOME = 0, TAB_STATS = 1, TAB_CONTACTS = 2, TAB_SETTINGS = 3;
    private Db db;
    private LinearLayout pageRoot;
    private LinearLayout content;
    private LinearLayout tabBar;
    /**
     * Current page; kept across render() calls, so returning from another activity redraws the
     * same tab.
     */
    private int tab = TAB_HOME;
    private String filter = "all"; // all / gift_in / gift_out
    /**
     * Home search keyword, already trimmed, where an empty string means no keyword. It is passed
     * to db.gifts() together with filter and also picks the empty-list message.
     */
    private String searchKw = "";
    private LinearLayout homeList; // 动态刷新
    /**
     * The three filter buttons, in the same order as the keys in refreshFilterBtns(): all,
     * gift_in, gift_out. Null until the home page is first drawn.
     */
    private Button[] filterBtns;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        pageRoot = new LinearLayout(this);
        pageRoot.setOrientation(LinearLayout.VERTICAL);
        pageRoot.setBackgroundColor(Ui.BG);

        ScrollView sv = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        sv.addView(content);
        // Height 0 with weight 1 gives the scroll view all the space left over after the tab bar,
        // so the bar stays pinned at the bottom while the content scrolls.
        pageRoot.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(Color.WHITE);
        tabBar.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        pageRoot.addView(tabBar, new LinearLayout.LayoutParams(-1, -2));

        setContentView(pageRoot);
        render();
    }

    /**
     * Redraws on every return to this screen so that records added, edited or deleted in
     * AddGiftActivity appear. On first launch this runs right after onCreate, so the page is built
     * twice.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        // Guards against being called before onCreate has built the layout.
        if (content == null) return;
        // Every page is rebuilt from scratch, and views from the previous page, including any
        // search field, are discarded.
        content.removeAllViews();
        switch (tab) {
            case TAB_HOME: renderHome(); break;
            case TAB_STATS: renderStats(); break;
            case TAB_CONTACTS: renderContacts(); break;
            case TAB_SETTINGS:
            default: renderSettings(); break;
        }
        // The tab bar is redrawn last so the highlight follows the tab value just rendered.
        renderTabBar();
    }

    private void renderTabBar() {
        tabBar.removeAllViews();
        String[] names = {"首页", "统计", "联系人", "设置"};
        int[] ids = {TAB_HOME, TAB_STATS, TAB_CONTACTS, TAB_SETTINGS};
        // names and ids are parallel arrays: cell i shows names[i] and selects ids[i]. The
        // selected cell gets blue bold text and the others grey normal text.
        for (int i = 0; i < 4; i++) {
            final int id = ids[i];
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
            TextView txt = Ui.tv(this, names[i], 12, tab == id ? Ui.BLUE : Ui.GRAY,
                    tab == id ? Typeface.BOLD : Typeface.NORMAL);
            cell.addView(txt);
            cell.setOnClickListener(v -> { tab = id; render(); });
            // Width 0 with weight 1 splits the bar into four equal cells.
            tabBar.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
        }
    }

    // ========== 首页 ==========
    private void renderHome() {
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 4));
        top.addView(Ui.tv(this, "人情记账", 22, Ui.TEXT, Typeface.BOLD), Ui.lpw(1));
        Button addBtn = Ui.primaryBtn(this, "＋");
        LinearLayout.LayoutParams addLp = Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44));
        addLp.setMargins(0, 0, 0, 0);
        addBtn.setLayoutParams(addLp);
        // Opens the editor with no id extra, unlike editGift(), which passes the record id.
        addBtn.setOnClickListener(v -> startActivity(new Intent(this, AddGiftActivity.class)));
        top.addView(addBtn);
        content.addView(top);

        // 搜索
        final EditText search = Ui.textInput(this, searchKw, "🔍 输入名字、备注、事由、关系搜索");
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2);
        sp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 4));
        content.addView(search, sp);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Only the list container is refilled, not the whole page. Calling render() here
                // would remove and recreate this EditText while the user is typing.
                searchKw = s.toString().trim();
                fillHomeList();
            }
            public void afterTextChanged(Editable e) {}
        });

        // 筛选
        LinearLayout filterRow = new LinearLayout(this);
        filterRow.setOrientation(LinearLayout.HORIZONTAL);
        filterRow.setGravity(Gravity.CENTER);
        filterRow.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8));
        // Each pair holds the key stored in filter and the button caption.
        String[][] fs = {{"all", "全部"}, {"gift_in", "收礼"}, {"gift_out", "送礼"}};
        filterBtns = new Button[3];
        for (int i = 0; i < 3; i++) {
            final String fv = fs[i][0];
            Button b = Ui.outlineBtn(this, fs[i][1]);
            // A click updates the shared filter, recolours all three buttons and then refills just
            // the list; the search text is kept.
            b.setOnClickListener(v -> { filter = fv; refreshFilterBtns(); fillHomeList(); });
            filterBtns[i] = b;
            filterRow.addView(b);
        }
        // Colours the buttons for a filter that was already set, for example gift_out after
        // switching tabs and back.
        refreshFilterBtns();
        content.addView(filterRow);

        // 列表
        homeList = new LinearLayout(this);
        homeList.setOrientation(LinearLayout.VERTICAL);
        content.addView(homeList);
        fillHomeList();
    }

    private void refreshFilterBtns() {
        if (filterBtns == null) return;
        String[] fs = {"all", "gift_in", "gift_out"};
        // The active button gets white text on a blue pill and the others blue text on white.
        // Indices must match the order used when building filterBtns.
        for (int i = 0; i < filterBtns.length && i < 3; i++) {
            boolean active = filter.equals(fs[i]);
            filterBtns[i].setTextColor(active ? Color.WHITE : Ui.BLUE);
            filterBtns[i].setBackground(Ui.card(active ? Ui.BLUE : Color.WHITE, 20, this));
        }
    }

    private void fillHomeList() {
        if (homeList == null) return;
        homeList.removeAllViews();
        // The query applies both the in/out filter and the keyword; this method only groups and
        // draws the result.
        List<Db.Gift> list = db.gifts(filter, searchKw);
        if (list.isEmpty()) {
            // The message depends only on the keyword. With no keyword and a filter that matches
            // nothing, it still says there are no records yet.
            TextView empty = Ui.tv(this,
                searchKw.isEmpty() ? "还没有人情记录\n点右上角 ＋ 添加" : "没有匹配的记录",
                14, Ui.GRAY, Typeface.NORMAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            homeList.addView(empty);
            return;
        }
        // 按年份分组
        Map<String, List<Db.Gift>> byYear = new LinkedHashMap<>();
        for (Db.Gift g : list) {
            // The year is the first four characters of day, so "2023-10-01" gives "2023", and a
            // null or shorter day goes under 其他. LinkedHashMap keeps years in the order they first
            // occur in the query result, so header order follows the database order and is not
            // sorted here.
            String yr = (g.day != null && g.day.length() >= 4) ? g.day.substring(0, 4) : "其他";
            List<Db.Gift> arr = byYear.get(yr);
            if (arr == null) { arr = new ArrayList<>(); byYear.put(yr, arr); }
            arr.add(g);
        }
        for (Map.Entry<String, List<Db.Gift>> en : byYear.entrySet()) {
            TextView yrTv = Ui.tv(this, en.getKey(), 18, Ui.TEXT, Typeface.BOLD);
            yrTv.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 4));
            homeList.addView(yrTv);
            for (Db.Gift g : en.getValue()) homeList.addView(giftRow(g));
        }
    }

    private LinearLayout giftRow(Db.Gift g) {
        // Direction decides badge text, colour and sign: outgoing is red with a minus and incoming
        // green with a plus, so 200 given shows as "-" followed by Ui.money(200).
        boolean isOut = g.isOut();
        int color = isOut ? Ui.RED : Ui.GREEN;
        LinearLayout card = Ui.cardBox(this);
        LinearLayout r = Ui.row(this);
        TextView badge = Ui.tv(this, isOut ? "送" : "收", 15, Color.WHITE, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.card(color, 20, this));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38));
        bp.setMargins(0, 0, Ui.dp(this, 10), 0);
        badge.setLayoutParams(bp);
        r.addView(badge);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.dp(this, 4), 0, 0, 0);
        info.addView(Ui.tv(this, g.name != null && !g.name.isEmpty() ? g.name : "未命名", 16, Ui.TEXT, Typeface.BOLD));
        // The subtitle joins relation and reason with a dot only when both exist: relation 同事 and
        // reason 婚礼 give "同事 · 婚礼". One alone is shown bare, and with neither the line is left
        // out.
        String sub = "";
        if (g.relation != null && !g.relation.isEmpty()) sub += g.relation;
        if (g.reason != null && !g.reason.isEmpty()) sub += (sub.isEmpty() ? "" : " · ") + g.reason;
        if (!sub.isEmpty()) info.addView(Ui.tv(this, sub, 12, Ui.GRAY, Typeface.NORMAL));
        r.addView(info, Ui.lpw(1));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.RIGHT);
        right.addView(Ui.tv(this, (isOut ? "-" : "+") + Ui.money(g.amount), 16, color, Typeface.BOLD));
        right.addView(Ui.tv(this, g.day, 12, Ui.GRAY, Typeface.NORMAL));
        r.addView(right);
        card.addView(r);

        // Only an image count is shown here; the photos open through the menu. The line is skipped
        // when parsing yields an empty list.
        if (g.images != null && !g.images.isEmpty()) {
            List<String> imgs = Db.parseImages(g.images);
            if (!imgs.isEmpty()) {
                LinearLayout imgRow = Ui.row(this);
                imgRow.setPadding(0, Ui.dp(this, 8), 0, 0);
                imgRow.addView(Ui.tv(this, "📷 " + imgs.size() + " 张图片", 12, Ui.GRAY, Typeface.NORMAL), Ui.lpw(1));
                card.addView(imgRow);
            }
        }
        card.setOnClickListener(v -> openMenu(g));
        return card;
    }

    private void openMenu(Db.Gift g) {
        // The photo entry is optional, so positions vary, and the click handler dispatches on each
        // label's leading symbol instead of on which. 取消 matches none of the prefixes, so choosing
        // it just closes the dialog.
        ArrayList<String> items = new ArrayList<>();
        items.add("✏ 编辑"); items.add("🗑 删除");
        List<String> imgs = Db.parseImages(g.images);
        if (!imgs.isEmpty()) items.add("📷 查看照片");
        items.add("取消");
        new AlertDialog.Builder(this)
            .setTitle((g.isOut() ? "送礼 · " : "收礼 · ") + g.name)
            .setItems(items.toArray(new CharSequence[0]), (d, which) -> {
                String action = items.get(which);
                if (action.startsWith("✏")) editGift(g);
                else if (action.startsWith("🗑")) delGift(g);
                else if (action.startsWith("📷")) viewImages(g);
            }).show();
    }

    private void editGift(Db.Gift g) {
        Intent it = new Intent(this, AddGiftActivity.class);
        it.putExtra("id", g.id);
        startActivity(it);
    }

    private void delGift(final Db.Gift g) {
        new AlertDialog.Builder(this)
            .setMessage("删除这条人情记录？")
            .setPositiveButton("删除", (d, w) -> {
                // Deletes by id after confirmation, then rebuilds the whole page so that the row,
                // and any year header left empty, disappear.
                db.deleteGift(g.id);
                Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                render();
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * Hands only the record id to the photo screen.
     */
    private void viewImages(Db.Gift g) {
        Intent it = new Intent(this, GiftImageActivity.class);
        it.putExtra("id", g.id);
        startActivity(it);
    }

    // ========== 统计 ==========
    private void renderStats() {
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 4));
        top.addView(Ui.tv(this, "统计", 22, Ui.TEXT, Typeface.BOLD), Ui.lpw(1));
        content.addView(top);

        // Statistics always use every record and ignore the home filter and keyword. Totals come
        // from a separate query, while counts and per-year sums are computed here from the list.
        List<Db.Gift> all = db.gifts("all", null);
        double[] tot = db.giftTotals();
        double inSum = tot[0], outSum = tot[1];
        // People are counted as distinct non-null names by exact string match, so names that
        // differ in case or spacing count twice.
        Set<String> names = new HashSet<>();
        for (Db.Gift g : all) if (g.name != null) names.add(g.name);
        int people = names.size();

        // 总计
        LinearLayout sb = Ui.cardBox(this);
        sb.addView(Ui.tv(this, "总计（" + people + "人" + all.size() + "笔）", 16, Ui.TEXT, Typeface.BOLD));
        LinearLayout cols = new LinearLayout(this);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        cols.setPadding(0, Ui.dp(this, 12), 0, 0);
        cols.addView(statCol("收礼", inSum, Ui.RED));
        cols.addView(statCol("送礼", outSum, Ui.GREEN));
        sb.addView(cols);
        content.addView(sb);

        // 按年
        Map<String, double[]> byYear = new LinkedHashMap<>();
        for (Db.Gift g : all) {
            String yr = (g.day != null && g.day.length() >= 4) ? g.day.substring(0, 4) : "其他";
            double[] a = byYear.get(yr);
            if (a == null) { a = new double[4]; byYear.put(yr, a); }
            if (g.isOut()) { a[2]++; a[3] += g.amount; } else { a[0]++; a[1] += g.amount; }
        }
        List<String> years = new ArrayList<>(byYear.keySet());
        // Years are shown newest first by reverse string order. 其他 sorts above every digit year
        // because its characters have higher code points than digits.
        Collections.sort(years, Collections.reverseOrder());
        for (String yr : years) {
            double[] a = byYear.get(yr);
            LinearLayout card = Ui.cardBox(this);
            card.addView(Ui.tv(this, yr, 17, Ui.TEXT, Typeface.BOLD));

            LinearLayout inRow = Ui.row(this);
            inRow.setPadding(0, Ui.dp(this, 8), 0, 0);
            TextView inBadge = Ui.tv(this, "收", 12, Color.WHITE, Typeface.BOLD);
            inBadge.setBackground(Ui.card(Ui.RED, 10, this));
            inBadge.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
            inRow.addView(inBadge);
            inRow.addView(Ui.tv(this, "（" + (int) a[0] + "笔）", 14, Ui.TEXT, Typeface.NORMAL), Ui.lpw(1));
            inRow.addView(Ui.tv(this, Ui.money(a[1]), 14, Ui.RED, Typeface.BOLD));
            card.addView(inRow);

            LinearLayout outRow = Ui.row(this);
            outRow.setPadding(0, Ui.dp(this, 6), 0, 0);
            TextView outBadge = Ui.tv(this, "送", 12, Color.WHITE, Typeface.BOLD);
            outBadge.setBackground(Ui.card(Ui.GREEN, 10, this));
            outBadge.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
            outRow.addView(outBadge);
            outRow.addView(Ui.tv(this, "（" + (int) a[2] + "笔）", 14, Ui.TEXT, Typeface.NORMAL), Ui.lpw(1));
            outRow.addView(Ui.tv(this, "-" + Ui.money(a[3]), 14, Ui.GREEN, Typeface.BOLD));
            card.addView(outRow);
            content.addView(card);
        }
        // The empty message is appended after the total card, which is drawn either way.
        if (all.isEmpty()) {
            TextView empty = Ui.tv(this, "还没有人情记录\n去首页添加一笔", 14, Ui.GRAY, Typeface.NORMAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            content.addView(empty);
        }
    }

    /**
     * Builds one of two equal-width columns in the total card, with the caption on top and the
     * formatted amount below in the given colour.
     */
    private LinearLayout statCol(String lab, double val, int color) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        c.addView(Ui.tv(this, lab, 12, Ui.GRAY, Typeface.NORMAL));
        TextView v = Ui.tv(this, Ui.money(val), 17, color, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        c.addView(v);
        return c;
    }

    // ========== 联系人 ==========
    private void renderContacts() {
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 4));
        top.addView(Ui.tv(this, "联系人", 22, Ui.TEXT, Typeface.BOLD), Ui.lpw(1));
        content.addView(top);

        // 搜索
        final EditText search = Ui.textInput(this, "", "🔍 输入名字搜索");
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2);
        sp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        content.addView(search, sp);

        // Contacts are loaded once per render, and typing filters this list in memory without
        // querying again.
        final List<Db.GiftContact> allContacts = db.giftContacts();

        // 列表容器（固定，搜索时只刷新此容器）
        contactList = new LinearLayout(this);
        contactList.setOrientation(LinearLayout.VERTICAL);
        content.addView(contactList);

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                String kw = s.toString().trim();
                // The keyword is not stored in a field, so switching tabs clears the contact
                // search, unlike the home search.
                List<Db.GiftContact> filtered = filterContacts(allContacts, kw);
                renderContactList(filtered);
            }
            public void afterTextChanged(Editable e) {}
        });

        renderContactList(allContacts);
    }

    /**
     * Recreated by each renderContacts() call; renderContactList() returns early while it is still
     * null.
     */
    private LinearLayout contactList;

    private List<Db.GiftContact> filterContacts(List<Db.GiftContact> all, String kw) {
        // An empty keyword returns the same list object unfiltered. Otherwise the match is a
        // case-sensitive substring test on the name, and contacts with no name never match.
        if (kw == null || kw.isEmpty()) return all;
        List<Db.GiftContact> r = new ArrayList<>();
        for (Db.GiftContact c : all) {
            if (c.name != null && c.name.contains(kw)) r.add(c);
        }
        return r;
    }

    private void renderContactList(List<Db.GiftContact> list) {
        if (contactList == null) return;
        contactList.removeAllViews();
        // The same no-contacts message shows whether there are no contacts at all or none match
        // the keyword.
        if (list.isEmpty()) {
            TextView empty = Ui.tv(this, "还没有联系人\n去首页添加一笔", 14, Ui.GRAY, Typeface.NORMAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            contactList.addView(empty);
            return;
        }

        // 按首字母分组
        Map<String, List<Db.GiftContact>> groups = new LinkedHashMap<>();
        for (Db.GiftContact c : list) {
            String letter = getFirstLetter(c.name);
            List<Db.GiftContact> arr = groups.get(letter);
            if (arr == null) { arr = new ArrayList<>(); groups.put(letter, arr); }
            arr.add(c);
        }
        List<String> letters = new ArrayList<>(groups.keySet());
        // Natural string order puts # before A to Z, since '#' has a lower code point than any
        // capital letter. Within each group, contacts keep their order from the query.
        Collections.sort(letters);
        for (String letter : letters) {
            TextView lt = Ui.tv(this, letter, 16, Ui.TEXT, Typeface.BOLD);
            lt.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 4));
            contactList.addView(lt);
            for (Db.GiftContact c : groups.get(letter)) {
                contactList.addView(contactRow(c));
            }
        }
    }

    private String getFirstLetter(String name) {
        // Only ASCII letters get their own group, with lowercase folded to uppercase: "alice" goes
        // under A, while a name starting with a digit, a symbol or a Chinese character goes under
        // #.
        if (name == null || name.isEmpty()) return "#";
        char c = name.charAt(0);
        if (c >= 'A' && c <= 'Z') return String.valueOf(c);
        if (c >= 'a' && c <= 'z') return String.valueOf(Character.toUpperCase(c));
        // 其他字符（含中文）归入 #
        return "#";
    }

    private LinearLayout contactRow(final Db.GiftContact c) {
        LinearLayout card = Ui.cardBox(this);
        card.addView(Ui.tv(this, c.name, 16, Ui.TEXT, Typeface.BOLD));

        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 8), 0, 0);
        LinearLayout ci = new LinearLayout(this);
        ci.setOrientation(LinearLayout.VERTICAL);
        ci.setLayoutParams(Ui.lpw(1));
        // The incoming total is shown in red and the outgoing total in green with a minus sign,
        // the same colours as the statistics page.
        ci.addView(Ui.tv(this, "收礼", 12, Ui.GRAY, Typeface.NORMAL));
        ci.addView(Ui.tv(this, Ui.money(c.in), 14, Ui.RED, Typeface.BOLD));
        row.addView(ci);
        LinearLayout co = new LinearLayout(this);
        co.setOrientation(LinearLayout.VERTICAL);
        co.setLayoutParams(Ui.lpw(1));
        co.addView(Ui.tv(this, "送礼", 12, Ui.GRAY, Typeface.NORMAL));
        co.addView(Ui.tv(this, "-" + Ui.money(c.out), 14, Ui.GREEN, Typeface.BOLD));
        row.addView(co);
        card.addView(row);

        card.setOnClickListener(v -> {
            // 跳首页并搜索此联系人
            searchKw = c.name;
            tab = TAB_HOME;
            render();
        });
        return card;
    }

    // ========== 设置 ==========
    interface StringCallback { void onString(String s); }

    private void renderSettings() {
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 4));
        top.addView(Ui.tv(this, "设置", 22, Ui.TEXT, Typeface.BOLD), Ui.lpw(1));
        content.addView(top);

        // 三个设置项：关系、事由、金额
        content.addView(settingRow("自定义关系", v -> manageList("关系", db.giftRelations(), db::addGiftRelation, db::deleteGiftRelation)));
        content.addView(settingRow("自定义事由", v -> manageList("事由", db.giftReasons(), db::addGiftReason, db::deleteGiftReason)));
        content.addView(settingRow("自定义金额", v -> manageList("金额", db.giftAmounts(), db::addGiftAmount, db::deleteGiftAmount)));
    }

    private View settingRow(String title, View.OnClickListener click) {
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.card(Color.WHITE, 12, this));
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        // -1 and -2 are the layout constants for match-parent width and wrap-content height.
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.setMargins(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        row.setLayoutParams(lp);
        row.addView(Ui.tv(this, title, 15, Ui.TEXT, Typeface.NORMAL), Ui.lpw(1));
        row.addView(Ui.tv(this, "›", 20, Ui.GRAY, Typeface.NORMAL));
        row.setOnClickListener(click);
        return row;
    }

    /**
     * The dialog edits list in place while the add and remove callbacks write each change to the
     * database, so the visible list and the stored data change together.
     */
    private void manageList(String label, final List<String> list, final StringCallback add, final StringCallback remove) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("自定义" + label);

        ScrollView sv = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));

        // fill redraws every row from list and is run again after an add so the new entry appears.
        Runnable fill = () -> {
            container.removeAllViews();
            if (list.isEmpty()) {
                container.addView(Ui.tv(this, "暂无自定义项", 14, Ui.GRAY, Typeface.NORMAL));
            } else {
                for (final String item : list) {
                    LinearLayout row = Ui.row(this);
                    row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
                    row.addView(Ui.tv(this, item, 15, Ui.TEXT, Typeface.NORMAL), Ui.lpw(1));
                    TextView del = Ui.tv(this, "删除", 13, Ui.RED, Typeface.BOLD);
                    del.setClickable(true);
                    // Deleting writes through remove, drops the item from the local list and
                    // removes just its row. When the last row goes, the placeholder text is put
                    // back.
                    del.setOnClickListener(v -> {
                        remove.onString(item);
                        list.remove(item);
                        container.removeView(row);
                        if (container.getChildCount() == 0) {
                            container.addView(Ui.tv(this, "暂无自定义项", 14, Ui.GRAY, Typeface.NORMAL));
                        }
                    });
                    row.addView(del);
                    container.addView(row);
                }
            }
        };
        fill.run();

        sv.addView(container);
        b.setView(sv);
        // Add opens a second dialog with a text input, and a blank or whitespace-only entry is
        // ignored.
        b.setPositiveButton("＋ 添加", (d, w) -> {
            final EditText et = Ui.textInput(this, "", "请输入" + label);
            new AlertDialog.Builder(this)
                .setTitle("添加" + label)
                .setView(et)
                .setPositiveButton("确定", (d2, w2) -> {
                    String val = et.getText().toString().trim();
                    if (!val.isEmpty()) {
                        add.onString(val);
                        // The database callback runs for every non-empty value, but the local list
                        // skips a value it already holds, so a duplicate does not appear twice
                        // here.
                        if (!list.contains(val)) list.add(val);
                        container.removeAllViews();
                        fill.run();
                        // render() also redraws the current settings page behind the dialogs.
                        render();
                    }
                })
                .setNegativeButton("取消", null).show();
        });
        b.setNegativeButton("关闭", null);
        b.show();
    }
}
