/*
 * Drives DataActivity's export, import, backup and restore actions, answering each action's file
 * picker with a temp file through pick(). The tests pin the exact CSV text (header, order,
 * quoting), a full export-then-import round trip, which malformed import lines are skipped, and
 * that restoring rejects a file that isn't a backup before bringing back the state saved earlier.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Job 20: database backup and restore, CSV export and import. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /** Clicks an action and answers its file picker with f. */
    private static void pick(DataActivity a, String action, File f) {
        T.click(T.root(a), action);
        shadowOf(a).receiveResult(T.next(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        T.idle();
    }

    /**
     * Every record made here shares one fixed day, so the order of rows in the export depends only
     * on the order they were added.
     */
    private static void record(Db db, String type, String cat, double amount, String note) {
        Db.Record r = new Db.Record();
        r.type = type; r.category = cat; r.amount = amount; r.day = "2026-03-04"; r.note = note;
        db.addRecord(r);
    }

    /**
     * The export lists the later-added income first, writes 3000 with no decimals and keeps 12.5,
     * and quotes the note with a comma and quotes as "面,加""蛋""", doubling the inner quotes.
     * Importing the file into an emptied ledger must report 2 rows and restore the note, amount
     * and type exactly.
     */
    @Test public void csvExportedAndImportedAgain() throws Exception {
        DataActivity a = T.start(DataActivity.class);
        Db db = new Db(a);
        record(db, "out", "餐饮", 12.5, "面,加\"蛋\"");
        record(db, "in", "工资", 3000, "");
        File csv = File.createTempFile("records", ".csv");
        pick(a, "📤 导出 CSV", csv);
        assertEquals("已导出 CSV", T.toast());
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertEquals("日期,类型,分类,金额,备注\n2026-03-04,收入,工资,3000,\n2026-03-04,支出,餐饮,12.5,\"面,加\"\"蛋\"\"\"\n", text);

        for (Db.Record r : db.allRecordsOfLedger(1)) db.deleteRecord(r.id);
        pick(a, "📥 导入 CSV", csv);
        assertEquals("已导入 2 笔", T.toast());
        List<Db.Record> back = db.allRecordsOfLedger(1);
        assertEquals("面,加\"蛋\"", back.get(0).note);
        assertEquals(12.5, back.get(0).amount, 0);
        assertEquals("in", back.get(1).type);
    }

    /**
     * A leading BOM, CRLF line ends and a quoted note that spans a line break are all accepted,
     * while an unknown type, a slash-separated date, a non-numeric amount and a line with too few
     * columns are each skipped, giving one imported and four skipped.
     */
    @Test public void badCsvLinesAreSkipped() throws Exception {
        DataActivity a = T.start(DataActivity.class);
        File csv = File.createTempFile("bad", ".csv");
        Files.write(csv.toPath(), ("\uFEFF日期,类型,分类,金额,备注\r\n2026-01-02,支出,交通,8,\"地铁\n换乘\"\r\n"
                + "2026-01-03,转账,交通,8,\n2026/01/04,支出,交通,8,\n2026-01-05,支出,交通,abc,\n2026-01-06,支出\n")
                .getBytes(StandardCharsets.UTF_8));
        pick(a, "📥 导入 CSV", csv);
        assertEquals("已导入 1 笔，跳过 4 行", T.toast());
        assertEquals("地铁\n换乘", new Db(a).allRecordsOfLedger(1).get(0).note);
    }

    /**
     * The backup holds one record, and a second is added after it. A plain text file must be
     * refused with "not a backup file", and restoring the real backup must leave only the earlier
     * record, with the screen still showing its actions; both restores need the confirm dialog's
     * positive button.
     */
    @Test public void backupThenRestoreBringsTheDatabaseBack() throws Exception {
        DataActivity a = T.start(DataActivity.class);
        Db db = new Db(a);
        record(db, "out", "餐饮", 20, "备份前");
        File backup = File.createTempFile("backup", ".db");
        pick(a, "💾 备份数据库", backup);
        assertEquals("已备份", T.toast());
        record(db, "out", "购物", 99, "备份后");
        assertEquals(2, db.allRecordsOfLedger(1).size());

        File notABackup = File.createTempFile("text", ".txt");
        Files.write(notABackup.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        pick(a, "♻ 从备份恢复", notABackup);
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("恢复失败：不是备份文件", T.toast());

        pick(a, "♻ 从备份恢复", backup);
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("已恢复", T.toast());
        List<Db.Record> now = new Db(a).allRecordsOfLedger(1);
        assertEquals(1, now.size());
        assertEquals("备份前", now.get(0).note);
        assertTrue(T.find(T.root(a), "备份数据库") != null);
    }
}
