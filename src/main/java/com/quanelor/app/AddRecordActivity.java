/*
 * Builds, entirely in code, a form that records a new income or expense or edits an existing one,
 * then writes it through Db and closes. onCreate lays out the ledger, type, date, amount, voice,
 * category grid and note controls, then layers values in order: first the defaults, then the
 * intent extras, then the stored record when a recordId extra is present, then any saved instance
 * state. The fields type, category, ledgerId and year/month/day hold the form state and the views
 * only display them; amount and note live in their EditTexts. Amounts come from a calculator
 * dialog backed by a small recursive-descent parser or from speech recognition results, and save()
 * validates them before writing.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 记一笔 / 编辑一笔：类型、多账本、日期、计算器、分类网格、语音、备注 */
public class AddRecordActivity extends AppCompatActivity {
    private Db db; private Prefs prefs;
    /**
     * Drives both which category list renderGrid loads and how the type buttons are coloured; any
     * value other than "out" is styled as income.
     */
    private String type = "out";           // in / out
    /**
     * Empty means no category is chosen, and save refuses in that state. It is matched against
     * Db.Category names by equality and reset to empty by every refreshType call.
     */
    private String category = "";
    /**
     * editId 0 means a new record; a positive value switches onCreate into edit mode and save into
     * update. ledgerId falls back to 1 when the remembered ledger is not in the ledger list.
     */
    private long ledgerId = 1L, editId = 0L;
    /**
     * month is 1-based here, unlike Calendar and DatePickerDialog, which are 0-based, so every
     * hand-off to or from them adds or subtracts one.
     */
    private int year, month, day;          // 记账日期
    /**
     * Both the save path and the calculator confirm button reject amounts above this; validAmount
     * applies the same limit together with finiteness and positivity.
     */
    static final double MAX_AMOUNT = 999_999_999.99;   // 单笔金额上限
    /** 金额合法：有限、>0、不超上限 */
    static boolean validAmount(double v) { return Double.isFinite(v) && v > 0 && v <= MAX_AMOUNT; }
    private TextView dayLabel, ledgerLabel;
    private Button btnOut, btnIn;
    private EditText etAmount, etNote;
    private LinearLayout gridBox;
    /**
     * These request codes let onActivityResult tell the voice result from the lock-screen result.
     */
    private static final int REQ_VOICE = 2001;
    private static final int REQ_LOCK = 2002;
    /**
     * Set when the lock screen is launched and cleared once it returns with the app unlocked.
     */
    private boolean lockGateArmed = false;   // 本页已弹出解锁页，等待结果

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new Db(this); prefs = new Prefs(this);
        // 开了应用锁且本次尚未解锁：先弹解锁页，取消解锁则在 onActivityResult 里关闭本页
        if (prefs.pinOn() && !MainActivity.AppState.unlocked) {
            // The form is still built below, so the lock screen covers it rather than replacing
            // it; the outcome is handled in onActivityResult under REQ_LOCK.
            lockGateArmed = true;
            startActivityForResult(new Intent(this, LockActivity.class), REQ_LOCK);
        }
        // 账本取上次使用的，不存在则用默认账本
        ledgerId = currentLedger();
        // A missing extra yields 0, which means a new record.
        editId = getIntent().getLongExtra("recordId", 0);

        // Defaults to today; Calendar.MONTH is 0-based, so one is added.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR); month = cal.get(Calendar.MONTH) + 1; day = cal.get(Calendar.DAY_OF_MONTH);
        // Each part is read separately, so a caller that sends only year keeps today's month and
        // day.
        if (getIntent().hasExtra("year")) {            // 从日历点某天，带日期进来
            year = getIntent().getIntExtra("year", year);
            month = getIntent().getIntExtra("month", month);
            day = getIntent().getIntExtra("day", day);
        }

        int p = Ui.dp(this, 16);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(p, p, p, p);
        scroll.addView(root); setContentView(scroll);

        // 账本选择
        LinearLayout ledRow = Ui.row(this); ledRow.setPadding(0, 0, 0, Ui.dp(this, 12));
        // The label is rebuilt with the same prefix and arrow in edit mode, after a restore and
        // after picking, each time from ledgerName().
        ledgerLabel = Ui.tv(this, "📒 " + ledgerName() + "  ▾", 14, Ui.TEXT, Typeface.BOLD);
        ledgerLabel.setClickable(true); ledgerLabel.setOnClickListener(v -> pickLedger());
        ledRow.addView(ledgerLabel, Ui.lpw(1)); root.addView(ledRow);

        // 类型切换
        LinearLayout typeRow = new LinearLayout(this); typeRow.setOrientation(LinearLayout.HORIZONTAL); typeRow.setGravity(Gravity.CENTER);
        btnOut = Ui.outlineBtn(this, "支出"); btnIn = Ui.outlineBtn(this, "收入");
        // Switching type always wipes the chosen category, since each type has its own category
        // list.
        btnOut.setOnClickListener(v -> { type = "out"; refreshType(); });
        btnIn.setOnClickListener(v -> { type = "in"; refreshType(); });
        typeRow.addView(btnOut); typeRow.addView(btnIn); root.addView(typeRow);

        // 日期
        LinearLayout dateRow = Ui.row(this); dateRow.setGravity(Gravity.CENTER); dateRow.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 10));
        Button prev = arrow("‹"); Button next = arrow("›");
        dayLabel = Ui.tv(this, "", 16, Ui.TEXT, Typeface.BOLD); dayLabel.setGravity(Gravity.CENTER);
        // 日期显示框居中，左右箭头紧贴框两侧（间距 16dp）
        LinearLayout.LayoutParams labelLp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        // Calendar normalises the day, so stepping back from the first of a month lands on the
        // last day of the previous month and years roll over. shift only updates the fields, so
        // refreshDay must follow to update the label.
        prev.setOnClickListener(v -> { shift(-1); refreshDay(); });
        next.setOnClickListener(v -> { shift(1); refreshDay(); });
        dateRow.addView(prev); dateRow.addView(dayLabel, labelLp); dateRow.addView(next);
        root.addView(dateRow);
        dayLabel.setClickable(true); dayLabel.setOnClickListener(v -> openDatePicker());
        TextView dateHint = Ui.tv(this, "点日期可任选任意一天", 11, Ui.GRAY, Typeface.NORMAL);
        dateHint.setGravity(Gravity.CENTER); LinearLayout.LayoutParams dhp = Ui.lp(-1, -2); dhp.setMargins(0, 0, 0, Ui.dp(this, 4));
        root.addView(dateHint, dhp);

        // 金额
        root.addView(Ui.tv(this, "金额（¥，点此用计算器）", 13, Ui.GRAY, Typeface.BOLD));
        etAmount = new EditText(this); etAmount.setHint("0.00"); etAmount.setTextSize(28);
        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAmount.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10)); etAmount.setBackground(Ui.card(Color.WHITE, 12, this));
        // 金额不弹系统键盘，点它打开计算器
        etAmount.setShowSoftInputOnFocus(false);
        // Disabling focus keeps taps going to the click listener, so the calculator opens instead
        // of a cursor. Text reaches this field only from the calculator, voice input, the edit
        // fill or a restore.
        etAmount.setFocusable(false);
        etAmount.setClickable(true);
        etAmount.setOnClickListener(v -> openCalculator());
        LinearLayout.LayoutParams amtLp = Ui.lp(-1, -2); amtLp.setMargins(0, Ui.dp(this, 6), 0, 0);
        root.addView(etAmount, amtLp);

        // 语音记账
        Button voice = Ui.outlineBtn(this, "🎤 语音记账");
        LinearLayout.LayoutParams vlp = Ui.lp(-1, -2); vlp.setMargins(0, Ui.dp(this, 10), 0, 0);
        voice.setOnClickListener(v -> startVoice());
        root.addView(voice, vlp);

        // 分类（网格）
        TextView lbl = Ui.tv(this, "分类", 13, Ui.GRAY, Typeface.BOLD);
        LinearLayout.LayoutParams dlp = Ui.lp(-2, -2); dlp.setMargins(0, Ui.dp(this, 16), 0, Ui.dp(this, 6));
        root.addView(lbl, dlp);
        // Filled by renderGrid, which rebuilds it from scratch on every type change, selection and
        // resume.
        gridBox = new LinearLayout(this); gridBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(gridBox);

        // 备注
        TextView noteLbl = Ui.tv(this, "备注（可选）", 13, Ui.GRAY, Typeface.BOLD);
        LinearLayout.LayoutParams nlp = Ui.lp(-2, -2); nlp.setMargins(0, Ui.dp(this, 16), 0, Ui.dp(this, 6));
        root.addView(noteLbl, nlp);
        etNote = new EditText(this); etNote.setHint("写点什么，或语音自动填入"); etNote.setTextSize(15);
        etNote.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10)); etNote.setBackground(Ui.card(Color.WHITE, 12, this));
        root.addView(etNote, Ui.lp(-1, -2));

        Button save = Ui.primaryBtn(this, "保 存");
        LinearLayout.LayoutParams slp = Ui.lp(-1, Ui.dp(this, 52)); slp.setMargins(0, Ui.dp(this, 24), 0, 0);
        save.setOnClickListener(v -> save());
        root.addView(save, slp);

        // Styles the type buttons, draws the grid for the default type and shows the date before
        // any edit or restore values overwrite them.
        refreshType(); refreshDay();

        // 编辑模式：回填已有一笔
        if (editId > 0) {
            // If the id resolves to no record, editId is reset to 0, so save inserts a new record
            // instead of updating.
            Db.Record r = db.getRecord(editId);
            if (r != null) {
                // A record with no positive ledger id keeps the remembered ledger.
                if (r.ledgerId > 0) ledgerId = r.ledgerId;
                ledgerLabel.setText("📒 " + ledgerName() + "  ▾");
                // refreshType runs before category is assigned because it clears category;
                // renderGrid then highlights the stored category.
                type = r.type == null ? "out" : r.type; refreshType();
                category = r.category == null ? "" : r.category; renderGrid();
                etAmount.setText(Ui.trim(r.amount));
                etNote.setText(r.note == null ? "" : r.note);
                // The stored day is split on hyphens, the same shape save writes. Year, month and
                // day are assigned in turn, so a parse failure keeps the earlier values for the
                // parts not yet reached.
                try { String[] dp = r.day.split("-"); year = Integer.parseInt(dp[0]); month = Integer.parseInt(dp[1]); day = Integer.parseInt(dp[2]); } catch (Exception ignored) {}
                // The button text shows that saving will update rather than insert.
                refreshDay(); save.setText("保存修改");
            } else { editId = 0; }
        }
        // 系统重建恢复：覆盖默认值与编辑回填
        if (savedInstanceState != null) {
            // refreshType() clears category, so category has to be restored after it and never
            // before. The same order applies in edit mode and after voice input.
            type = savedInstanceState.getString("type", type); refreshType();
            category = savedInstanceState.getString("category", ""); renderGrid();
            // The restored ledger, date, amount and note overwrite whatever the edit fill set, so
            // a rotation keeps unsaved changes.
            ledgerId = savedInstanceState.getLong("ledgerId", ledgerId);
            ledgerLabel.setText("📒 " + ledgerName() + "  ▾");
            year = savedInstanceState.getInt("year", year);
            month = savedInstanceState.getInt("month", month);
            day = savedInstanceState.getInt("day", day); refreshDay();
            // Missing keys give empty strings, which leave the fields blank.
            etAmount.setText(savedInstanceState.getString("amount", ""));
            etNote.setText(savedInstanceState.getString("note", ""));
        }
    }

    // 旋转/系统重建时保住用户的输入
    @Override protected void onSaveInstanceState(Bundle out) {
        // Only form state is stored; onCreate rebuilds the layout and reads these keys back.
        super.onSaveInstanceState(out);
        out.putString("type", type);
        out.putString("category", category);
        out.putLong("ledgerId", ledgerId);
        out.putInt("year", year); out.putInt("month", month); out.putInt("day", day);
        // The guards cover a call made before the views exist.
        if (etAmount != null) out.putString("amount", etAmount.getText().toString());
        if (etNote != null) out.putString("note", etNote.getText().toString());
    }

    // ---- 账本：默认取上次使用的，不存在则用账本 1 ----
    private long currentLedger() {
        // The remembered ledger is kept only if it still appears in db.ledgers(); otherwise ledger
        // 1 is used. For example, a saved id of 3 yields 1 when no ledger with id 3 is in the
        // list.
        long saved = prefs.currentLedger();
        for (Db.Ledger l : db.ledgers()) if (l.id == saved) return saved;
        return 1L;
    }
    private String ledgerName() {
        // Searches the full ledger list on each call; an id missing from the list shows the
        // default-ledger label.
        for (Db.Ledger l : db.ledgers()) if (l.id == ledgerId) return l.name;
        return "默认账本";
    }
    private void pickLedger() {
        // Dialog item positions match positions in ls, so the chosen index w maps straight back to
        // a ledger id.
        final List<Db.Ledger> ls = db.ledgers();
        String[] names = new String[ls.size()];
        for (int i = 0; i < ls.size(); i++) names[i] = ls.get(i).name;
        new AlertDialog.Builder(this).setTitle("选择账本").setItems(names, (d, w) -> {
            // Picking also writes the choice to prefs, which makes it the default the next time
            // this screen opens.
            ledgerId = ls.get(w).id; prefs.setCurrentLedger(ledgerId); ledgerLabel.setText("📒 " + ledgerName() + "  ▾");
        }).show();
    }

    /**
     * Also runs right after onCreate, so the grid is built twice on first show. The selection
     * survives because it is kept in the category field, not in the views.
     */
    @Override protected void onResume() { super.onResume(); if (gridBox != null) renderGrid(); }  // 从分类管理返回后刷新网格

    /**
     * A compact bordered button for the day arrows; the zero minimum sizes let it shrink to its
     * text plus padding.
     */
    private Button arrow(String t) {
        Button b = new Button(this); b.setText(t); b.setTextSize(18); b.setTextColor(Ui.BLUE);
        b.setBackground(Ui.stroke(Color.WHITE, 10, Ui.BLUE, this)); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(Ui.dp(this, 14), Ui.dp(this, 2), Ui.dp(this, 14), Ui.dp(this, 2)); return b;
    }

    /* ---------- 类型 / 网格 ---------- */
    private void refreshType() {
        boolean out = type.equals("out");
        btnOut.setTextColor(out ? Color.WHITE : Ui.BLUE); btnOut.setBackground(Ui.card(out ? Ui.RED : Color.WHITE, 20, this));
        btnIn.setTextColor(!out ? Color.WHITE : Ui.BLUE); btnIn.setBackground(Ui.card(!out ? Ui.GREEN : Color.WHITE, 20, this));
        // Clearing category here is why the edit and restore paths must set category only after
        // calling this.
        category = ""; renderGrid();
    }

    private static final int COLS = 4;   // 分类网格固定每行 4 个

    /**
     * Lays categories left to right in rows of COLS cells, then appends the manage cell.
     */
    private void renderGrid() {
        gridBox.removeAllViews();
        List<Db.Category> list = db.categories(type);
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new row starts at indexes 0, 4, 8 and so on. row is non-null for every later index
            // because index 0 always creates one.
            if (i % COLS == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); gridBox.addView(row, Ui.lp(-1, -2)); }
            // Width 0 with weight 1 splits the row's width equally among the cells in that row.
            row.addView(catItem(list.get(i)), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // “设置”按钮排在最后一个分类之后，本行满了才另起一行
        if (row == null || list.size() % COLS == 0) {
            // Example: 5 categories fill rows of 4 and 1, so the manage cell joins the second row
            // as its second cell. 8 categories fill two rows exactly, so it starts a third row.
            // With no categories, row is still null and a row is created here.
            row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); gridBox.addView(row, Ui.lp(-1, -2));
        }
        row.addView(manageItem(), new LinearLayout.LayoutParams(0, -2, 1));
    }

    /** 网格里的“设置”按钮（与分类块 catItem 同尺寸），点了进分类管理，返回后刷新网格 */
    private LinearLayout manageItem() {
        // Uses the same padding and 46dp icon size as catItem so it lines up with the category
        // cells.
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        TextView icon = new TextView(this); icon.setText("＋"); icon.setTextSize(18);
        // 蓝字蓝色描边
        icon.setTextColor(Ui.BLUE); icon.setGravity(Gravity.CENTER); icon.setBackground(Ui.stroke(Color.WHITE, 20, Ui.BLUE, this));
        int s = Ui.dp(this, 46); icon.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        TextView tx = Ui.tv(this, "设置", 12, Ui.BLUE, Typeface.NORMAL); tx.setGravity(Gravity.CENTER); tx.setPadding(0, Ui.dp(this, 6), 0, 0);
        box.addView(icon); box.addView(tx);
        // Category edits made there show up on return because onResume redraws the grid.
        box.setOnClickListener(v -> startActivity(new Intent(this, CategoriesActivity.class)));
        return box;
    }
    private LinearLayout catItem(Db.Category c) {
        // A cell is highlighted when its name equals the category field.
        boolean sel = c.name.equals(category);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        TextView icon = new TextView(this);
        // The icon shows the first character of the name, or a dot when the name is empty.
        icon.setText(c.name == null || c.name.isEmpty() ? "·" : c.name.substring(0, 1)); icon.setTextSize(16);
        icon.setTextColor(sel ? Color.WHITE : Ui.TEXT); icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.card(sel ? Ui.BLUE : Color.rgb(241, 243, 247), 20, this));
        int s = Ui.dp(this, 46); icon.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        TextView tx = Ui.tv(this, c.name, 12, sel ? Ui.BLUE : Ui.GRAY, sel ? Typeface.BOLD : Typeface.NORMAL); tx.setGravity(Gravity.CENTER); tx.setPadding(0, Ui.dp(this, 6), 0, 0);
        box.addView(icon); box.addView(tx);
        // Tapping stores the name and redraws the whole grid, which clears the previous highlight.
        box.setOnClickListener(v -> { category = c.name; renderGrid(); });
        return box;
    }

    /* ---------- 日期 ---------- */
    private void shift(int d) { Calendar c = Calendar.getInstance(); c.set(year, month - 1, day); c.add(Calendar.DAY_OF_MONTH, d); year = c.get(Calendar.YEAR); month = c.get(Calendar.MONTH) + 1; day = c.get(Calendar.DAY_OF_MONTH); }
    /**
     * Prints year, month and day with Chinese unit labels and no zero padding, so month 3 shows as
     * a single digit.
     */
    private void refreshDay() { dayLabel.setText(String.format(Locale.CHINA, "%d年%d月%d日", year, month, day)); }
    private void openDatePicker() {
        // DatePickerDialog uses a 0-based month, so the field is passed minus one and the callback
        // adds one back.
        DatePickerDialog dlg = new DatePickerDialog(this, (view, y, m, d) -> { year = y; month = m + 1; day = d; refreshDay(); }, year, month - 1, day);
        dlg.show();
    }

    /* ---------- 计算器（写进金额；支持 + - * / 与括号） ---------- */
    private void openCalculator() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 12); root.setPadding(p, p, p, p);
        final TextView display = Ui.tv(this, "", 28, Ui.TEXT, Typeface.BOLD); display.setGravity(Gravity.END);
        display.setPadding(p, Ui.dp(this, 16), p, Ui.dp(this, 16)); display.setBackground(Ui.card(Color.rgb(241, 243, 247), 10, this));
        root.addView(display, Ui.lp(-1, -2));
        final StringBuilder expr = new StringBuilder();
        // The expression starts from the current amount text, so editing continues from the
        // existing value.
        String cur = etAmount.getText().toString().trim(); if (!cur.isEmpty()) expr.append(cur);
        final Runnable refresh = () -> display.setText(expr.length() == 0 ? "0" : expr.toString());
        refresh.run();
        // Read row by row into a 5 by 4 grid at index r*4+c. The fourth row is C, 0, point and
        // plus; the fifth is backspace, both parentheses and equals.
        String[] keys = {"7", "8", "9", "/", "4", "5", "6", "*", "1", "2", "3", "-", "C", "0", ".", "+", "⌫", "(", ")", "="};
        // Every key shares this listener and is told apart by its label. Any key not handled by
        // name, including parentheses, is appended to the expression as typed.
        View.OnClickListener click = v -> {
            String k = ((Button) v).getText().toString();
            // Only the equals branch can throw; a parse error leaves the expression as typed and
            // shows a toast.
            try {
                if ("C".equals(k)) expr.setLength(0);
                else if ("⌫".equals(k)) { if (expr.length() > 0) expr.deleteCharAt(expr.length() - 1); }
                else if ("=".equals(k)) {
                    double r = evalExpr(expr.toString());            // 非有限结果不写进算式
                    if (!Double.isFinite(r)) Toast.makeText(this, "结果过大，请重新输入", Toast.LENGTH_SHORT).show();
                    else expr.replace(0, expr.length(), Ui.trim(r));
                }
                else expr.append(k);
            } catch (Exception e) { Toast.makeText(this, "算式有误", Toast.LENGTH_SHORT).show(); }
            // The display is refreshed after every key press, including ones that failed.
            refresh.run();
        };
        LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        int gp = Ui.dp(this, 4);
        for (int r = 0; r < 5; r++) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 4; c++) {
                Button b = new Button(this); String t = keys[r * 4 + c]; b.setText(t); b.setTextSize(20);
                // Operator and control keys get the blue style; digits, the point and the
                // parentheses stay white.
                boolean op = "/".equals(t) || "*".equals(t) || "-".equals(t) || "+".equals(t) || "=".equals(t) || "C".equals(t) || "⌫".equals(t);
                b.setTextColor(op ? Color.WHITE : Ui.TEXT); b.setBackground(Ui.card(op ? Ui.BLUE : Color.WHITE, 10, this)); b.setMinWidth(0); b.setMinimumWidth(0);
                b.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14)); b.setOnClickListener(click);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(gp, gp, gp, gp); row.addView(b, lp);
            }
            grid.addView(row, Ui.lp(-1, -2));
        }
        root.addView(grid, Ui.lp(-1, -2));
        Button ok = Ui.primaryBtn(this, "确认金额");
        LinearLayout.LayoutParams okLp = Ui.lp(-1, Ui.dp(this, 50)); okLp.setMargins(0, Ui.dp(this, 10), 0, 0);
        // Confirm evaluates the raw expression rather than reading the display, so pressing equals
        // first is optional; for example, 12+3*2 confirms as 18.
        ok.setOnClickListener(v -> {
            double val; try { val = evalExpr(expr.toString()); } catch (Exception e) { Toast.makeText(this, "请先算好金额", Toast.LENGTH_SHORT).show(); return; }   // 非法算式提示，不闪退
            // Checks run in order: parse error, non-finite, non-positive, over the limit. Only a
            // value that passes all four reaches the amount field.
            if (!Double.isFinite(val)) { Toast.makeText(this, "金额过大", Toast.LENGTH_SHORT).show(); return; }
            if (val <= 0) { Toast.makeText(this, "金额要大于 0", Toast.LENGTH_SHORT).show(); return; }
            if (val > MAX_AMOUNT) { Toast.makeText(this, "金额超出单笔上限", Toast.LENGTH_SHORT).show(); return; }   // 计算器面板没上限，在这拦
            etAmount.setText(Ui.trim(val)); dlg.dismiss();
        });
        root.addView(ok, okLp);
        // The dialog object exists before its content is built, so the confirm listener can
        // capture it and dismiss it.
        dlg.setView(root); dlg.show();
    }

    /** 递归下降算式求值：支持 + - * / 与括号，按数学优先级。 */
    private double evalExpr(String s) throws Exception {
        // All whitespace is dropped first, so "1 + 2" parses like "1+2"; an empty result throws
        // instead of returning 0.
        s = s.replaceAll("\\s+", "");
        if (s.isEmpty()) throw new Exception("empty");
        // A one-element array acts as a shared cursor that every parse method advances.
        int[] i = {0};
        double v = parseExpr(s, i);
        // Leftover input means parsing stopped early, as with "5)", where parseExpr halts at the
        // unmatched parenthesis.
        if (i[0] < s.length()) throw new Exception("bad expr");
        return v;
    }
    /**
     * Lowest precedence: terms joined by + or -, folded left to right, so 10-3-2 gives 5.
     */
    private double parseExpr(String s, int[] i) throws Exception {
        double v = parseTerm(s, i);
        while (i[0] < s.length()) {
            char c = s.charAt(i[0]);
            if (c == '+' || c == '-') { i[0]++; double r = parseTerm(s, i); v = (c == '+') ? v + r : v - r; }
            else break;
        }
        return v;
    }
    /**
     * Middle precedence: factors joined by * or /, folded left to right. Binding tighter than
     * parseExpr is what makes 2+3*4 give 14 rather than 20.
     */
    private double parseTerm(String s, int[] i) throws Exception {
        double v = parseFactor(s, i);
        while (i[0] < s.length()) {
            char c = s.charAt(i[0]);
            if (c == '*' || c == '/') {
                i[0]++; double r = parseFactor(s, i);
                if (c == '*') v *= r;
                else { if (r == 0) throw new Exception("div0"); v /= r; }   // 除零拦住（防 Infinity / 0/0）
            } else break;
        }
        return v;
    }
    /**
     * Highest precedence: a unary minus, a parenthesised expression, or a run of digits and
     * points.
     */
    private double parseFactor(String s, int[] i) throws Exception {
        // Recursion allows stacked signs, so --5 yields 5.
        if (i[0] < s.length() && s.charAt(i[0]) == '-') { i[0]++; return -parseFactor(s, i); }   // 一元负号
        if (i[0] < s.length() && s.charAt(i[0]) == '(') {
            i[0]++; double v = parseExpr(s, i);
            // A missing closing parenthesis, as in "(1+2", throws instead of being assumed.
            if (i[0] < s.length() && s.charAt(i[0]) == ')') i[0]++; else throw new Exception(")");
            return v;
        }
        int start = i[0];
        while (i[0] < s.length() && (Character.isDigit(s.charAt(i[0])) || s.charAt(i[0]) == '.')) i[0]++;
        // No digits at the cursor, as after a leading * or inside an empty pair of parentheses, is
        // an error.
        if (start == i[0]) throw new Exception("num");
        // The run may hold several points, as in 1.2.3; Double.parseDouble then throws
        // NumberFormatException, which the callers turn into a toast.
        return Double.parseDouble(s.substring(start, i[0]));
    }

    /* ---------- 语音记账 ---------- */
    private void startVoice() {
        // On a device with no speech recognizer, startActivityForResult throws, and the catch
        // shows a toast.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Requests Chinese (China) recognition; the prompt shows the expected form of a
            // category followed by an amount.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "说：餐饮 58，或 工资 5000");
            startActivityForResult(intent, REQ_VOICE);
        } catch (Exception e) {
            Toast.makeText(this, "设备不支持语音识别", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles both request codes; the lock result returns early, so it never reaches the voice
     * handling.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // 取消解锁：关掉本“记一笔”页，别露出编辑表单
        if (req == REQ_LOCK) { if (MainActivity.AppState.unlocked) lockGateArmed = false; else finish(); return; }
        if (req == REQ_VOICE && res == RESULT_OK && data != null) {
            List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (list != null && !list.isEmpty()) {
                // Only the first, highest-confidence transcript is used.
                String text = list.get(0);
                // The whole transcript goes into the note, amount included.
                etNote.setText(text);
                // Takes the first number in the text, with an optional decimal part, so "餐饮 58"
                // sets the amount to 58. Text without digits leaves the amount unchanged.
                Matcher mt = Pattern.compile("(\\d+(\\.\\d+)?)").matcher(text);
                if (mt.find()) etAmount.setText(mt.group(1));
                // Any of the four income keywords switches to income; otherwise expense is forced,
                // even if income was chosen before.
                if (text.contains("收") || text.contains("工资") || text.contains("提现") || text.contains("赚")) type = "in"; else type = "out";
                // refreshType clears the category, so a category must still be tapped after voice
                // input.
                refreshType();
                Toast.makeText(this, "已识别：" + text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* ---------- 保存 ---------- */
    private void save() {
        double amount;
        // Text that does not parse, including an empty field, becomes 0 and is then rejected as
        // non-positive.
        try { amount = Double.parseDouble(etAmount.getText().toString().trim()); } catch (Exception e) { amount = 0; }
        // Double.parseDouble accepts NaN and Infinity, which fail the finiteness check here.
        if (!Double.isFinite(amount) || amount > MAX_AMOUNT) { Toast.makeText(this, "金额过大，请重新输入", Toast.LENGTH_SHORT).show(); return; }
        if (amount <= 0) { Toast.makeText(this, "金额要大于 0", Toast.LENGTH_SHORT).show(); return; }
        // Category is checked after the amount, so an invalid amount is reported first.
        if (category.isEmpty()) { Toast.makeText(this, "选一个分类", Toast.LENGTH_SHORT).show(); return; }

        Db.Record r = new Db.Record();
        // id carries editId, which is 0 for a new record.
        r.id = editId; r.ledgerId = ledgerId; r.type = type; r.category = category; r.amount = amount;
        // Zero-padded year-month-day, so month 3 and day 7 become 03 and 07; this is the shape the
        // edit path splits on hyphens.
        r.day = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month, day);
        // The note is trimmed, so a blank note is stored as an empty string.
        r.note = etNote.getText().toString().trim();

        // The same form either updates or inserts, depending on editId.
        if (editId > 0) {
            db.updateRecord(r);
            Toast.makeText(this, "已修改：" + category + " " + Ui.money(amount), Toast.LENGTH_SHORT).show();
        } else {
            db.addRecord(r);
            Toast.makeText(this, "已记一笔：" + category + " " + Ui.money(amount), Toast.LENGTH_SHORT).show();
        }
        // Closes after either write without setting a result.
        finish();
    }
}
