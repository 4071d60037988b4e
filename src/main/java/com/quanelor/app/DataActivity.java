/*
 * Backup, restore, CSV export and CSV import all take the same path. A button opens the system
 * document picker with a request code, onActivityResult maps that code to an operation, and run
 * executes it and toasts its message or the error. Backup and restore copy the raw database file,
 * while export and import go through the Db records of the ledger selected in Prefs. Restore
 * closes the db field and reopens it after overwriting the file, so later work on this screen uses
 * the new handle.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** 数据备份 / 恢复（整个数据库文件）与 CSV 导出 / 导入（当前账本的账单）。 */
public class DataActivity extends AppCompatActivity {
    /**
     * The codes only need to be distinct, so onActivityResult can tell the four pickers apart.
     */
    private static final int REQ_BACKUP = 4001, REQ_RESTORE = 4002, REQ_EXPORT = 4003, REQ_IMPORT = 4004;
    /**
     * Written as the first line of an export and recognised on import by its first cell, so an
     * exported file can be read back.
     */
    private static final String HEADER = "日期,类型,分类,金额,备注";
    private Db db;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        int p = Ui.dp(this, 16);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(p, p, p, p); sv.addView(root); setContentView(sv);

        root.addView(Ui.tv(this, "数据备份 / 导出 / 恢复", 22, Ui.TEXT, Typeface.BOLD));
        TextView hint = Ui.tv(this, "备份是整个数据库（全部账本、工资、债务、人情）；CSV 是当前账本的账单：日期,类型,分类,金额,备注。", 13, Ui.GRAY, Typeface.NORMAL);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 8)); root.addView(hint);

        root.addView(action("💾 备份数据库", v -> pick(Intent.ACTION_CREATE_DOCUMENT, "application/octet-stream", "quanelor-backup.db", REQ_BACKUP)));
        root.addView(action("♻ 从备份恢复", v -> pick(Intent.ACTION_OPEN_DOCUMENT, "*/*", null, REQ_RESTORE)));
        root.addView(action("📤 导出 CSV", v -> pick(Intent.ACTION_CREATE_DOCUMENT, "text/csv", "records.csv", REQ_EXPORT)));
        root.addView(action("📥 导入 CSV", v -> pick(Intent.ACTION_OPEN_DOCUMENT, "*/*", null, REQ_IMPORT)));
    }

    private Button action(String text, View.OnClickListener click) {
        Button btn = Ui.primaryBtn(this, text);
        LinearLayout.LayoutParams lp = Ui.lp(-1, Ui.dp(this, 50)); lp.setMargins(0, Ui.dp(this, 12), 0, 0);
        btn.setLayoutParams(lp); btn.setOnClickListener(click); return btn;
    }

    private void pick(String action, String mime, String title, int req) {
        Intent i = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(mime);
        // Only the create pickers get a suggested file name; the open pickers pass null.
        if (title != null) i.putExtra(Intent.EXTRA_TITLE, title);
        // With no picker app available this throws, and the toast appears instead of a crash.
        try { startActivityForResult(i, req); }
        catch (Exception e) { Toast.makeText(this, "没有可用的文件选择器", Toast.LENGTH_SHORT).show(); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick, or a result without a uri, does nothing.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_RESTORE) {
            // Restore is the only operation that asks for confirmation, because it overwrites all
            // data.
            new AlertDialog.Builder(this).setMessage("恢复会用备份覆盖现在的全部数据，确定？")
                    .setPositiveButton("恢复", (d, w) -> run(() -> restore(uri)))
                    .setNegativeButton("取消", null).show();
            return;
        }
        // Any code other than restore, backup or export runs importCsv.
        run(() -> req == REQ_BACKUP ? backup(uri) : req == REQ_EXPORT ? exportCsv(uri) : importCsv(uri));
    }

    /**
     * Each operation returns its toast text or throws; run turns either outcome into a message.
     */
    interface Job { String run() throws Exception; }

    /** 每个操作都以提示结束；出错只提示，不闪退 */
    private void run(Job job) {
        String msg;
        // The job runs on the calling thread and finishes before the toast shows.
        try { msg = job.run(); } catch (Exception e) { msg = "操作失败：" + e.getMessage(); }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The live database file, located by Db's database name.
     */
    private File dbFile() { return getDatabasePath(db.getDatabaseName()); }

    private String backup(Uri uri) throws Exception {
        // Copies the database file as it is on disk into the chosen document.
        try (OutputStream os = getContentResolver().openOutputStream(uri)) { Files.copy(dbFile().toPath(), os); }
        return "已备份";
    }

    private String restore(Uri uri) throws Exception {
        byte[] data = readAll(uri);
        // SQLite 3 files start with this 16-byte header, including the trailing NUL; shorter or
        // other files are refused before anything is changed.
        if (!new String(data, 0, Math.min(16, data.length), StandardCharsets.ISO_8859_1).equals("SQLite format 3\0"))
            return "恢复失败：不是备份文件";
        // The open handle is closed before the file is replaced, and a fresh Db is created
        // afterwards so later reads see the restored data.
        db.close();
        try (OutputStream os = new FileOutputStream(dbFile())) { os.write(data); }
        db = new Db(this);
        return "已恢复";
    }

    private String exportCsv(Uri uri) throws Exception {
        StringBuilder sb = new StringBuilder(HEADER).append('\n');
        for (Db.Record r : db.allRecordsOfLedger(new Prefs(this).currentLedger())) {
            // Any type other than TYPE_IN is written with the expense label; trim writes 12.0 as
            // 12.
            sb.append(csv(r.day)).append(',').append(Db.TYPE_IN.equals(r.type) ? "收入" : "支出").append(',')
                    .append(csv(r.category)).append(',').append(Ui.trim(r.amount)).append(',').append(csv(r.note)).append('\n');
        }
        try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(sb.toString().getBytes(StandardCharsets.UTF_8)); }
        return "已导出 CSV";
    }

    /** 含逗号、引号或换行的字段加引号，内部引号写两遍 */
    static String csv(String s) {
        if (s == null) return "";
        // (?s) lets the pattern match across newlines; e.g. the note a,"b" is written as
        // "a,""b""".
        return s.matches("(?s).*[,\"\r\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private String importCsv(Uri uri) throws Exception {
        long ledgerId = new Prefs(this).currentLedger();
        int added = 0, skipped = 0;
        for (List<String> f : parseCsv(new String(readAll(uri), StandardCharsets.UTF_8))) {
            // && binds tighter than ||, so this skips blank lines and any row whose first cell is
            // the header's date label.
            if (f.size() == 1 && f.get(0).isEmpty() || f.get(0).equals("日期")) continue;
            // With fewer than four fields the type is empty, which fails the type check first, so
            // f.get(2) is never read for short rows; the missing f.get(3) below lands in the
            // catch.
            String type = f.size() < 4 ? "" : f.get(1);
            double amount;
            // A missing or unparsable amount becomes 0 and is then judged by validAmount like any
            // other value.
            try { amount = Double.parseDouble(f.get(3)); } catch (Exception e) { amount = 0; }
            // The date is checked only for its 4-2-2 digit shape.
            if (!(type.equals("收入") || type.equals("支出")) || !f.get(0).matches("\\d{4}-\\d{2}-\\d{2}")
                    || f.get(2).isEmpty() || !AddRecordActivity.validAmount(amount)) { skipped++; continue; }
            Db.Record r = new Db.Record();
            r.ledgerId = ledgerId; r.type = type.equals("收入") ? Db.TYPE_IN : Db.TYPE_OUT;
            // A fifth field becomes the note; any fields after it are ignored.
            r.day = f.get(0); r.category = f.get(2); r.amount = amount; r.note = f.size() > 4 ? f.get(4) : "";
            // Rows are inserted one by one, so rows already added stay if a later row throws.
            db.addRecord(r);
            added++;
        }
        return "已导入 " + added + " 笔" + (skipped > 0 ? "，跳过 " + skipped + " 行" : "");
    }

    /** 读 CSV：双引号内可含逗号、换行，"" 表示一个引号；开头的 BOM 去掉 */
    static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // Strips a leading byte order mark, so the first cell can still equal the header's date
        // label.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote is one literal quote and a single quote ends the
                // quoted part; e.g. "a""b" parses to a"b.
                if (ch != '"') cell.append(ch);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else quoted = false;
            } else if (ch == '"') quoted = true;
            else if (ch == ',') { row.add(cell.toString()); cell.setLength(0); }
            else if (ch == '\n') { row.add(cell.toString()); cell.setLength(0); rows.add(row); row = new ArrayList<>(); }
            else if (ch != '\r') cell.append(ch);
        }
        // Keeps a last row that has no trailing newline; a file ending in a newline adds nothing
        // more here.
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        return rows;
    }

    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }
}
