/*
 * Stores a personal ledger app's data in one SQLite database: ledgers, monthly pay entries, income
 * and expense records with categories, per-ledger monthly budgets, recurring entries, debts with
 * repayments, and gifts. The gift relation, reason and amount pick lists are kept in
 * SharedPreferences instead. Each public method gets the helper's database, runs one query or
 * write, and maps cursor rows into the nested plain data classes. Records, recurrences and gifts
 * carry a ledger_id, and an id of zero or less is stored as ledger 1, the seeded default. Writes
 * with several steps run in a transaction: deleting a ledger or debt, moving a month, expanding a
 * recurrence and adding a repayment. Months and days are zero-padded text keys, and month queries
 * match day prefixes with LIKE.
 */
package com.quanelor.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * One instance serves every table; the SQLiteOpenHelper base opens the file lazily and keeps the
 * connection that each getReadableDatabase or getWritableDatabase call returns.
 */
public class Db extends SQLiteOpenHelper {

    /**
     * Values stored in the type column of records, categories and recurrences; sumsByDay and the
     * seeding code compare against them.
     */
    public static final String TYPE_OUT = "out";
    public static final String TYPE_IN = "in";

    private static final String NAME = "quanelor.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing installs, and onUpgrade only
     * adds tables, columns and indexes that are not there yet.
     */
    private static final int VER = 6;
    /**
     * Kept only so the gift pick lists can reach SharedPreferences; the database itself is handled
     * by the base class.
     */
    private final Context ctx;

    /**
     * Seeded category names, inserted once by seed with their array index as sort order.
     */
    private static final String[] DEF_OUT = {"餐饮", "交通", "购物", "日用", "居家", "娱乐", "医疗", "其他"};
    private static final String[] DEF_IN = {"工资", "XM提现", "闲鱼", "鲸探", "微信", "银行卡", "其他"};

    public Db(Context c) {
        super(c, NAME, null, VER);
        this.ctx = c;
    }

    /**
     * Runs only when the database file does not exist yet, and builds the full current schema in
     * one pass before seeding defaults.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The seeded default ledger gets id 1 here, and the code treats that id as the fallback
        // ledger everywhere.
        db.execSQL("CREATE TABLE IF NOT EXISTS ledgers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "sort INTEGER NOT NULL DEFAULT 0)");
        // Keyed by the year-month text itself, so saving the same month twice replaces the row
        // rather than adding one.
        db.execSQL("CREATE TABLE IF NOT EXISTS months (" +
                "year_month TEXT PRIMARY KEY," +
                "base REAL NOT NULL DEFAULT 0," +
                "ot_hours REAL NOT NULL DEFAULT 0," +
                "ot_rate REAL NOT NULL DEFAULT 0," +
                "bonus REAL NOT NULL DEFAULT 0," +
                "other REAL NOT NULL DEFAULT 0," +
                "deduct REAL NOT NULL DEFAULT 0," +
                "note TEXT NOT NULL DEFAULT ''," +
                "updated_at INTEGER NOT NULL DEFAULT 0)");
        // The day column holds year-month-day text; the month queries match it with a "yyyy-MM-"
        // prefix pattern, so that layout must be kept.
        db.execSQL("CREATE TABLE IF NOT EXISTS records (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "type TEXT NOT NULL," +
                "category TEXT NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "day TEXT NOT NULL," +
                "note TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS categories (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "sort INTEGER NOT NULL DEFAULT 0)");
        // The composite key allows one budget per ledger and month, which setBudget relies on for
        // its replace.
        db.execSQL("CREATE TABLE IF NOT EXISTS budgets (" +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "year_month TEXT NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "PRIMARY KEY(ledger_id, year_month))");
        db.execSQL("CREATE TABLE IF NOT EXISTS recurrences (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "type TEXT NOT NULL," +
                "category TEXT NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "day_of_month INTEGER NOT NULL DEFAULT 1," +
                "note TEXT NOT NULL DEFAULT ''," +
                "active INTEGER NOT NULL DEFAULT 1," +
                "last_month TEXT NOT NULL DEFAULT '')");
        // Speeds up the day LIKE prefix and ledger_id filters that most record queries use.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rec_day ON records(day)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rec_ledger ON records(ledger_id)");
        db.execSQL("CREATE TABLE IF NOT EXISTS debts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type TEXT NOT NULL," +
                "party TEXT NOT NULL DEFAULT ''," +
                "amount REAL NOT NULL DEFAULT 0," +
                "repaid REAL NOT NULL DEFAULT 0," +
                "note TEXT NOT NULL DEFAULT ''," +
                "start_date TEXT NOT NULL DEFAULT ''," +
                "due_date TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0," +
                "closed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS debt_repayments (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "debt_id INTEGER NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "date TEXT NOT NULL DEFAULT ''," +
                "note TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0)");
        // The table above is created without images, so this adds it; the catch swallows the
        // duplicate-column error if the column already exists.
        try { db.execSQL("ALTER TABLE debts ADD COLUMN images TEXT NOT NULL DEFAULT ''"); } catch (Exception ignored) {}
        db.execSQL("CREATE TABLE IF NOT EXISTS gifts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL DEFAULT ''," +
                "amount REAL NOT NULL DEFAULT 0," +
                "type TEXT NOT NULL DEFAULT ''," +
                "day TEXT NOT NULL DEFAULT ''," +
                "reason TEXT NOT NULL DEFAULT ''," +
                "relation TEXT NOT NULL DEFAULT ''," +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "note TEXT NOT NULL DEFAULT ''," +
                "images TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_gift_day ON gifts(day)");
        // Seeding runs on every create and upgrade but only inserts into tables that are still
        // empty, so repeating it adds no duplicates.
        seed(db);
    }

    /**
     * Every statement is idempotent (IF NOT EXISTS or an ALTER whose error is ignored), so the
     * same block brings a database from any older version up to date without checking o or n.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int o, int n) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ledgers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "sort INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS budgets (" +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "year_month TEXT NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "PRIMARY KEY(ledger_id, year_month))");
        db.execSQL("CREATE TABLE IF NOT EXISTS recurrences (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "type TEXT NOT NULL," +
                "category TEXT NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "day_of_month INTEGER NOT NULL DEFAULT 1," +
                "note TEXT NOT NULL DEFAULT ''," +
                "active INTEGER NOT NULL DEFAULT 1," +
                "last_month TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS records (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "type TEXT NOT NULL," +
                "category TEXT NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "day TEXT NOT NULL," +
                "note TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS categories (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "sort INTEGER NOT NULL DEFAULT 0)");
        // Adds ledger_id to record tables that predate ledgers; existing rows get the default 1,
        // and the catch swallows the error when the column is already present.
        try { db.execSQL("ALTER TABLE records ADD COLUMN ledger_id INTEGER NOT NULL DEFAULT 1"); } catch (Exception ignored) {}
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rec_day ON records(day)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rec_ledger ON records(ledger_id)");
        db.execSQL("CREATE TABLE IF NOT EXISTS debts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type TEXT NOT NULL," +
                "party TEXT NOT NULL DEFAULT ''," +
                "amount REAL NOT NULL DEFAULT 0," +
                "repaid REAL NOT NULL DEFAULT 0," +
                "note TEXT NOT NULL DEFAULT ''," +
                "start_date TEXT NOT NULL DEFAULT ''," +
                "due_date TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0," +
                "closed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS debt_repayments (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "debt_id INTEGER NOT NULL," +
                "amount REAL NOT NULL DEFAULT 0," +
                "date TEXT NOT NULL DEFAULT ''," +
                "note TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0)");
        // Same guarded column add as in onCreate, for debts tables made before images were stored.
        try { db.execSQL("ALTER TABLE debts ADD COLUMN images TEXT NOT NULL DEFAULT ''"); } catch (Exception ignored) {}
        db.execSQL("CREATE TABLE IF NOT EXISTS gifts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL DEFAULT ''," +
                "amount REAL NOT NULL DEFAULT 0," +
                "type TEXT NOT NULL DEFAULT ''," +
                "day TEXT NOT NULL DEFAULT ''," +
                "reason TEXT NOT NULL DEFAULT ''," +
                "relation TEXT NOT NULL DEFAULT ''," +
                "ledger_id INTEGER NOT NULL DEFAULT 1," +
                "note TEXT NOT NULL DEFAULT ''," +
                "images TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_gift_day ON gifts(day)");
        // Runs after every table exists so the default ledger and categories are present even on
        // upgraded installs.
        seed(db);
    }

    /**
     * Reads the row counts with COUNT(*), which always yields one row, and inserts defaults only
     * into an empty table.
     */
    private void seed(SQLiteDatabase db) {
        Cursor lc = db.rawQuery("SELECT COUNT(*) FROM ledgers", null);
        int lcount = 0;
        if (lc.moveToFirst()) lcount = lc.getInt(0);
        lc.close();
        // On a fresh table AUTOINCREMENT gives this first ledger id 1.
        if (lcount == 0) {
            ContentValues lv = new ContentValues();
            lv.put("name", "默认账本");
            lv.put("sort", 0);
            db.insert("ledgers", null, lv);
        }
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM categories", null);
        int count = 0;
        if (c.moveToFirst()) count = c.getInt(0);
        c.close();
        // Categories are seeded all or nothing: if even one category row exists, including
        // user-added ones, no defaults are inserted.
        if (count > 0) return;
        // Outgoing and incoming lists each number their sort from 0, so for example the third
        // outgoing category and the third incoming one both get sort 2.
        for (int i = 0; i < DEF_OUT.length; i++) insertCat(db, DEF_OUT[i], TYPE_OUT, i);
        for (int i = 0; i < DEF_IN.length; i++) insertCat(db, DEF_IN[i], TYPE_IN, i);
    }

    private void insertCat(SQLiteDatabase db, String name, String type, int sort) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("type", type);
        v.put("sort", sort);
        db.insert("categories", null, v);
    }

    /**
     * Lists ledgers by sort then id, so ledgers that share the sort value 999 keep their creation
     * order.
     */
    public List<Ledger> ledgers() {
        List<Ledger> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM ledgers ORDER BY sort, id", null);
        try {
            while (c.moveToNext()) {
                Ledger l = new Ledger();
                l.id = c.getLong(c.getColumnIndexOrThrow("id"));
                l.name = c.getString(c.getColumnIndexOrThrow("name"));
                l.sort = c.getInt(c.getColumnIndexOrThrow("sort"));
                list.add(l);
            }
        } finally { c.close(); }
        return list;
    }

    public long addLedger(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        // The 999 sort places new ledgers after the seeded one at sort 0.
        v.put("sort", 999);
        return getWritableDatabase().insert("ledgers", null, v);
    }

    public void renameLedger(long id, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        getWritableDatabase().update("ledgers", v, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Ledger 1 and any id below it are never deleted because they act as the fallback for orphaned
     * rows.
     */
    public void deleteLedger(long id) {
        if (id <= 1) return;
        // All steps share one transaction so the ledger row, its moved records and gifts and its
        // removed budgets and recurrences change together or not at all.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("ledgers", "id=?", new String[]{String.valueOf(id)});
            ContentValues v = new ContentValues();
            // The same values object, with ledger_id set to 1, is reused for both the records and
            // the gifts update.
            v.put("ledger_id", 1);
            db.update("records", v, "ledger_id=?", new String[]{String.valueOf(id)});
            // Budgets and recurrences of the deleted ledger are removed, while records and gifts
            // move to ledger 1.
            db.delete("budgets", "ledger_id=?", new String[]{String.valueOf(id)});
            db.delete("recurrences", "ledger_id=?", new String[]{String.valueOf(id)});
            // An error from the gifts update is swallowed so the rest of the transaction can still
            // commit.
            try { db.update("gifts", v, "ledger_id=?", new String[]{String.valueOf(id)}); } catch (Exception ignored) {}
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Inserts or replaces the month keyed by r.yearMonth.
     */
    public void save(MonthRecord r) {
        saveInternal(getWritableDatabase(), r);
    }

    /**
     * Takes the database as an argument so saveMonthMove can run it inside its own transaction.
     */
    private void saveInternal(SQLiteDatabase db, MonthRecord r) {
        ContentValues v = new ContentValues();
        v.put("year_month", r.yearMonth);
        v.put("base", r.base);
        v.put("ot_hours", r.otHours);
        v.put("ot_rate", r.otRate);
        v.put("bonus", r.bonus);
        v.put("other", r.other);
        v.put("deduct", r.deduct);
        v.put("note", r.note == null ? "" : r.note);
        // updated_at is set on every save, so it records the last write rather than the first.
        v.put("updated_at", System.currentTimeMillis());
        // CONFLICT_REPLACE on the year_month primary key makes this an upsert: an existing row for
        // the month is removed and this one is inserted.
        db.insertWithOnConflict("months", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Used when a month entry's key may have changed: the record is written under its new key and
     * the old key's row is deleted in the same transaction.
     */
    public void saveMonthMove(MonthRecord r, String oldYearMonth) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            saveInternal(db, r);
            // A null old key means a new entry, and an unchanged key was already replaced by the
            // save, so a delete is only needed when the key actually differs.
            if (oldYearMonth != null && !oldYearMonth.equals(r.yearMonth)) {
                db.delete("months", "year_month=?", new String[]{oldYearMonth});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row exists for the key, so callers can tell a missing month from a zero
     * one.
     */
    public MonthRecord get(String yearMonth) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM months WHERE year_month=?", new String[]{yearMonth});
        try {
            if (!c.moveToFirst()) return null;
            return monthFrom(c);
        } finally { c.close(); }
    }

    /**
     * Newest first; the zero-padded year-month text sorts in calendar order as plain strings.
     */
    public List<MonthRecord> all() {
        List<MonthRecord> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM months ORDER BY year_month DESC", null);
        try {
            while (c.moveToNext()) list.add(monthFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * The pattern is the year followed by "-%", so it matches every month key of that year, and
     * ascending order runs from month 01 to 12.
     */
    public List<MonthRecord> ofYear(int year) {
        List<MonthRecord> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM months WHERE year_month LIKE ? ORDER BY year_month ASC",
                new String[]{year + "-%"});
        try {
            while (c.moveToNext()) list.add(monthFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * Removes only the monthly pay entry; records of that month are in another table and stay.
     */
    public void delete(String yearMonth) {
        getWritableDatabase().delete("months", "year_month=?", new String[]{yearMonth});
    }

    /**
     * Expects a cursor over all months columns; getColumnIndexOrThrow fails fast if one is
     * missing.
     */
    private MonthRecord monthFrom(Cursor c) {
        MonthRecord r = new MonthRecord();
        r.yearMonth = c.getString(c.getColumnIndexOrThrow("year_month"));
        r.base = c.getDouble(c.getColumnIndexOrThrow("base"));
        r.otHours = c.getDouble(c.getColumnIndexOrThrow("ot_hours"));
        r.otRate = c.getDouble(c.getColumnIndexOrThrow("ot_rate"));
        r.bonus = c.getDouble(c.getColumnIndexOrThrow("bonus"));
        r.other = c.getDouble(c.getColumnIndexOrThrow("other"));
        r.deduct = c.getDouble(c.getColumnIndexOrThrow("deduct"));
        r.note = c.getString(c.getColumnIndexOrThrow("note"));
        r.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
        return r;
    }

    /**
     * Returns the new row id from insert, which is -1 when the insert fails.
     */
    public long addRecord(Record r) {
        ContentValues v = new ContentValues();
        // Any ledger id of zero or less is stored as ledger 1, the same rule used by updateRecord,
        // recurrences and gifts.
        v.put("ledger_id", r.ledgerId > 0 ? r.ledgerId : 1);
        v.put("type", r.type);
        v.put("category", r.category);
        v.put("amount", r.amount);
        v.put("day", r.day);
        v.put("note", r.note == null ? "" : r.note);
        // created_at is set only here, so updateRecord keeps the original creation time.
        v.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("records", null, v);
    }

    public void deleteRecord(long id) {
        getWritableDatabase().delete("records", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns null for an unknown id; moveToNext on a fresh cursor behaves like moveToFirst.
     */
    public Record getRecord(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM records WHERE id=?", new String[]{String.valueOf(id)});
        try {
            if (!c.moveToNext()) return null;
            return recFrom(c);
        } finally { c.close(); }
    }

    /**
     * Rewrites every editable column of the row with the given id; created_at is not in the
     * values, so it is left untouched.
     */
    public void updateRecord(Record r) {
        ContentValues v = new ContentValues();
        v.put("ledger_id", r.ledgerId > 0 ? r.ledgerId : 1);
        v.put("type", r.type);
        v.put("category", r.category);
        v.put("amount", r.amount);
        v.put("day", r.day);
        v.put("note", r.note == null ? "" : r.note);
        getWritableDatabase().update("records", v, "id=?", new String[]{String.valueOf(r.id)});
    }

    /**
     * Month matching is a prefix match on day, for example a year-month key followed by "-%" picks
     * up every day of that month; same-day rows are ordered newest id first.
     */
    public List<Record> recordsOfMonth(String yearMonth, long ledgerId) {
        List<Record> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM records WHERE day LIKE ? AND ledger_id=? ORDER BY day DESC, id DESC",
                new String[]{yearMonth + "-%", String.valueOf(ledgerId)});
        try {
            while (c.moveToNext()) list.add(recFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * Returns every record of one ledger with no date bound, newest day first.
     */
    public List<Record> allRecordsOfLedger(long ledgerId) {
        List<Record> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM records WHERE ledger_id=? ORDER BY day DESC, id DESC",
                new String[]{String.valueOf(ledgerId)});
        try {
            while (c.moveToNext()) list.add(recFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * Wraps the keyword in % on both sides and matches it as a substring of category or note; the
     * keyword goes in as a bound argument, so its own % or _ still act as LIKE wildcards.
     */
    public List<Record> search(String keyword, long ledgerId) {
        List<Record> list = new ArrayList<>();
        String kw = "%" + keyword + "%";
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM records WHERE ledger_id=? AND (category LIKE ? OR note LIKE ?) ORDER BY day DESC, id DESC",
                new String[]{String.valueOf(ledgerId), kw, kw});
        try {
            while (c.moveToNext()) list.add(recFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * Maps the current cursor row to a Record.
     */
    private Record recFrom(Cursor c) {
        Record r = new Record();
        r.id = c.getLong(c.getColumnIndexOrThrow("id"));
        // getColumnIndex returns -1 for an absent column, so a cursor without ledger_id leaves the
        // Record's default of 1 in place instead of throwing.
        int idx = c.getColumnIndex("ledger_id");
        if (idx >= 0) r.ledgerId = c.getLong(idx);
        r.type = c.getString(c.getColumnIndexOrThrow("type"));
        r.category = c.getString(c.getColumnIndexOrThrow("category"));
        r.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
        r.day = c.getString(c.getColumnIndexOrThrow("day"));
        r.note = c.getString(c.getColumnIndexOrThrow("note"));
        return r;
    }

    /**
     * IFNULL turns the NULL that SUM gives over no rows into 0, so an empty day reads as 0 rather
     * than null.
     */
    public double sumOfDay(String day, String type, long ledgerId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(amount),0) FROM records WHERE day=? AND type=? AND ledger_id=?",
                new String[]{day, type, String.valueOf(ledgerId)});
        try {
            if (c.moveToFirst()) return c.getDouble(0);
            return 0;
        } finally { c.close(); }
    }

    /**
     * Same total as sumOfDay but over every day of the month, using the day prefix match.
     */
    public double sumOfMonth(String yearMonth, String type, long ledgerId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(amount),0) FROM records WHERE day LIKE ? AND type=? AND ledger_id=?",
                new String[]{yearMonth + "-%", type, String.valueOf(ledgerId)});
        try {
            if (c.moveToFirst()) return c.getDouble(0);
            return 0;
        } finally { c.close(); }
    }

    /**
     * Unlike sumOfMonth this has no ledger filter, so it adds the month's totals of every ledger.
     */
    public double sumOfMonthAll(String yearMonth, String type) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(amount),0) FROM records WHERE day LIKE ? AND type=?",
                new String[]{yearMonth + "-%", type});
        try {
            if (c.moveToFirst()) return c.getDouble(0);
            return 0;
        } finally { c.close(); }
    }

    /**
     * Groups by the category text, so records keep their group even if the category row was
     * deleted; the result is ordered from largest total down.
     */
    public List<RankItem> rank(String yearMonth, String type, long ledgerId) {
        List<RankItem> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT category, SUM(amount) AS t FROM records WHERE day LIKE ? AND type=? AND ledger_id=? " +
                        "GROUP BY category ORDER BY t DESC",
                new String[]{yearMonth + "-%", type, String.valueOf(ledgerId)});
        try {
            while (c.moveToNext()) {
                RankItem r = new RankItem();
                r.category = c.getString(0);
                r.total = c.getDouble(1);
                list.add(r);
            }
        } finally { c.close(); }
        return list;
    }

    /**
     * Builds chart points for one of three modes; any mode other than "year" or "week" gives the
     * day-by-day view of the given month.
     */
    public List<TrendPoint> trend(String mode, int year, int month, String type, long ledgerId) {
        List<TrendPoint> list = new ArrayList<>();
        // Year mode issues twelve month sums, labelled 1 to 12 with a month suffix.
        if ("year".equals(mode)) {
            for (int m = 1; m <= 12; m++) {
                // Zero-padding is needed for the prefix match: month 3 becomes "03", so the
                // pattern cannot also catch month 30-something keys or miss stored "-03-" days.
                String ym = String.format(Locale.CHINA, "%04d-%02d", year, m);
                TrendPoint p = new TrendPoint();
                p.label = m + "月";
                p.value = sumOfMonth(ym, type, ledgerId);
                list.add(p);
            }
        } else if ("week".equals(mode)) {
            // Week mode uses the current date from the device clock and does not read the year or
            // month arguments.
            Calendar cal = Calendar.getInstance();
            // Moves the calendar to the locale's first weekday of the current week, so the seven
            // points run from that day forward with labels 1 to 7.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            // Formats days as yyyy-MM-dd, the same layout stored in records.day, so sumOfDay
            // matches exactly.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            for (int i = 0; i < 7; i++) {
                String d = sdf.format(cal.getTime());
                TrendPoint p = new TrendPoint();
                p.label = String.valueOf(i + 1);
                p.value = sumOfDay(d, type, ledgerId);
                list.add(p);
                // Adding to DAY_OF_MONTH rolls into the next month or year when the week crosses a
                // boundary.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, so month 2 is set as 1; the day is set to 1 so
            // getActualMaximum reads the right month.
            cal.set(year, month - 1, 1);
            // The point count follows the month length, for example 29 for February of a leap year
            // and 28 otherwise.
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 1; d <= maxDay; d++) {
                String day = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month, d);
                TrendPoint p = new TrendPoint();
                p.label = String.valueOf(d);
                p.value = sumOfDay(day, type, ledgerId);
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Returns the categories of one type in sort order, with ties broken by insertion id.
     */
    public List<Category> categories(String type) {
        List<Category> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM categories WHERE type=? ORDER BY sort, id",
                new String[]{type});
        try {
            while (c.moveToNext()) {
                Category cat = new Category();
                cat.id = c.getLong(c.getColumnIndexOrThrow("id"));
                cat.name = c.getString(c.getColumnIndexOrThrow("name"));
                cat.type = c.getString(c.getColumnIndexOrThrow("type"));
                cat.sort = c.getInt(c.getColumnIndexOrThrow("sort"));
                list.add(cat);
            }
        } finally { c.close(); }
        return list;
    }

    /**
     * New categories get sort 999 so they list after the seeded ones, which use 0 up to 7.
     */
    public void addCategory(String name, String type) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("type", type);
        v.put("sort", 999);
        getWritableDatabase().insert("categories", null, v);
    }

    /**
     * Records keep their category as text, so deleting a category row leaves existing records
     * unchanged.
     */
    public void deleteCategory(long id) {
        getWritableDatabase().delete("categories", "id=?", new String[]{String.valueOf(id)});
    }

    // Budgets
    public double getBudget(String yearMonth, long ledgerId) {
        // Returns 0 when no budget row exists, so an unset budget and a zero budget look the same
        // to callers.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT amount FROM budgets WHERE ledger_id=? AND year_month=?",
                new String[]{String.valueOf(ledgerId), yearMonth});
        try {
            if (!c.moveToFirst()) return 0;
            return c.getDouble(0);
        } finally { c.close(); }
    }

    public void setBudget(String yearMonth, long ledgerId, double amount) {
        ContentValues v = new ContentValues();
        v.put("ledger_id", ledgerId);
        v.put("year_month", yearMonth);
        v.put("amount", amount);
        // The composite key on ledger and month makes this replace the previous budget for that
        // pair.
        getWritableDatabase().insertWithOnConflict("budgets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Lists all budgets of every ledger, grouped by ledger and then by month in text order.
     */
    public List<Budget> allBudgets() {
        List<Budget> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ledger_id, year_month, amount FROM budgets ORDER BY ledger_id, year_month", null);
        try {
            while (c.moveToNext()) {
                Budget b = new Budget();
                b.ledgerId = c.getLong(0);
                b.yearMonth = c.getString(1);
                b.amount = c.getDouble(2);
                list.add(b);
            }
        } finally { c.close(); }
        return list;
    }

    // Recurrences
    public List<Recurrence> recurrences(long ledgerId) {
        // Lists one ledger's recurrences ordered by the day of month they fall on.
        List<Recurrence> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM recurrences WHERE ledger_id=? ORDER BY day_of_month",
                new String[]{String.valueOf(ledgerId)});
        try {
            while (c.moveToNext()) list.add(recurrenceFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * Returns recurrences of all ledgers, ordered by ledger and then by day of month.
     */
    public List<Recurrence> allRecurrences() {
        List<Recurrence> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM recurrences ORDER BY ledger_id, day_of_month", null);
        try {
            while (c.moveToNext()) list.add(recurrenceFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * Maps the current cursor row to a Recurrence.
     */
    private Recurrence recurrenceFrom(Cursor c) {
        Recurrence r = new Recurrence();
        r.id = c.getLong(c.getColumnIndexOrThrow("id"));
        r.ledgerId = c.getLong(c.getColumnIndexOrThrow("ledger_id"));
        r.type = c.getString(c.getColumnIndexOrThrow("type"));
        r.category = c.getString(c.getColumnIndexOrThrow("category"));
        r.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
        r.dayOfMonth = c.getInt(c.getColumnIndexOrThrow("day_of_month"));
        r.note = c.getString(c.getColumnIndexOrThrow("note"));
        // Only the stored value 1 counts as active; any other integer reads as inactive.
        r.active = c.getInt(c.getColumnIndexOrThrow("active")) == 1;
        r.lastMonth = c.getString(c.getColumnIndexOrThrow("last_month"));
        return r;
    }

    /**
     * Null note and last month are stored as empty text, since both columns are NOT NULL.
     */
    public long addRecurrence(Recurrence r) {
        ContentValues v = new ContentValues();
        v.put("ledger_id", r.ledgerId > 0 ? r.ledgerId : 1);
        v.put("type", r.type);
        v.put("category", r.category);
        v.put("amount", r.amount);
        v.put("day_of_month", r.dayOfMonth);
        v.put("note", r.note == null ? "" : r.note);
        v.put("active", r.active ? 1 : 0);
        v.put("last_month", r.lastMonth == null ? "" : r.lastMonth);
        return getWritableDatabase().insert("recurrences", null, v);
    }

    /**
     * ledger_id is not among the updated columns, so a recurrence stays in the ledger it was
     * created in.
     */
    public void updateRecurrence(Recurrence r) {
        ContentValues v = new ContentValues();
        v.put("type", r.type);
        v.put("category", r.category);
        v.put("amount", r.amount);
        v.put("day_of_month", r.dayOfMonth);
        v.put("note", r.note == null ? "" : r.note);
        v.put("active", r.active ? 1 : 0);
        v.put("last_month", r.lastMonth == null ? "" : r.lastMonth);
        getWritableDatabase().update("recurrences", v, "id=?", new String[]{String.valueOf(r.id)});
    }

    public void deleteRecurrence(long id) {
        getWritableDatabase().delete("recurrences", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Inserts generated records and updates the recurrence's last_month together, so the records
     * and the month marker commit or roll back as one unit.
     */
    public void addRecurrenceRecords(Recurrence r, List<Record> recs, String lastMonth) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Record rec : recs) {
                ContentValues v = new ContentValues();
                v.put("ledger_id", rec.ledgerId > 0 ? rec.ledgerId : 1);
                v.put("type", rec.type);
                v.put("category", rec.category);
                v.put("amount", rec.amount);
                v.put("day", rec.day);
                v.put("note", rec.note == null ? "" : rec.note);
                // Each generated record gets the current time as created_at, not a time tied to
                // its day.
                v.put("created_at", System.currentTimeMillis());
                db.insert("records", null, v);
            }
            ContentValues uv = new ContentValues();
            uv.put("last_month", lastMonth == null ? "" : lastMonth);
            // Only last_month is written back; the other recurrence fields are left as stored.
            db.update("recurrences", uv, "id=?", new String[]{String.valueOf(r.id)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    // Debts
    public long addDebt(Debt d) {
        // created_at is set at insert, and closed is taken from the object, so a debt can be
        // stored as already closed.
        ContentValues v = new ContentValues();
        v.put("type", d.type);
        v.put("party", d.party == null ? "" : d.party);
        v.put("amount", d.amount);
        v.put("repaid", d.repaid);
        v.put("note", d.note == null ? "" : d.note);
        v.put("start_date", d.startDate == null ? "" : d.startDate);
        v.put("due_date", d.dueDate == null ? "" : d.dueDate);
        v.put("images", d.images == null ? "" : d.images);
        v.put("created_at", System.currentTimeMillis());
        v.put("closed", d.closed);
        return getWritableDatabase().insert("debts", null, v);
    }

    /**
     * Rewrites every editable field, including repaid and closed, but leaves created_at as first
     * stored.
     */
    public void updateDebt(Debt d) {
        ContentValues v = new ContentValues();
        v.put("type", d.type);
        v.put("party", d.party == null ? "" : d.party);
        v.put("amount", d.amount);
        v.put("repaid", d.repaid);
        v.put("note", d.note == null ? "" : d.note);
        v.put("start_date", d.startDate == null ? "" : d.startDate);
        v.put("due_date", d.dueDate == null ? "" : d.dueDate);
        v.put("images", d.images == null ? "" : d.images);
        v.put("closed", d.closed);
        getWritableDatabase().update("debts", v, "id=?", new String[]{String.valueOf(d.id)});
    }

    /**
     * Loads the debt first to find its image paths, removes those files, and then deletes the
     * repayments and the debt row in one transaction.
     */
    public void deleteDebt(long id) {
        Debt d = getDebt(id);
        if (d != null) {
            // parseImages accepts the JSON list form and also a single raw path, so both layouts
            // of the images column get their files removed.
            for (String p : parseImages(d.images)) deleteImageFile(p);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("debt_repayments", "debt_id=?", new String[]{String.valueOf(id)});
            db.delete("debts", "id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Skips null or empty paths; the boolean from File.delete and any exception are ignored.
     */
    private void deleteImageFile(String path) {
        if (path == null || path.isEmpty()) return;
        try { new File(path).delete(); } catch (Exception ignored) {}
    }

    /**
     * Returns null for an unknown id.
     */
    public Debt getDebt(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM debts WHERE id=?", new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) return null;
            return debtFrom(c);
        } finally { c.close(); }
    }

    /**
     * A filter of receivable or payable limits by type, "open" or "closed" by the closed flag, and
     * any other value returns every debt.
     */
    public List<Debt> debts(String typeFilter) {
        String where = "1=1";
        // The filter text is spliced into the WHERE clause only when it equals one of the two type
        // constants, so only those fixed values reach the SQL.
        if (DEBT_RECEIVABLE.equals(typeFilter) || DEBT_PAYABLE.equals(typeFilter)) where = "type='" + typeFilter + "'";
        else if ("open".equals(typeFilter)) where = "closed=0";
        else if ("closed".equals(typeFilter)) where = "closed=1";
        List<Debt> list = new ArrayList<>();
        // Open debts (closed=0) come first, and within each group the newest created comes first.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM debts WHERE " + where + " ORDER BY closed ASC, created_at DESC", null);
        try {
            while (c.moveToNext()) list.add(debtFrom(c));
        } finally { c.close(); }
        return list;
    }

    /**
     * Limits a repayment to what is still owed; for example an amount of 300 against a remaining
     * 200 gives 200.
     */
    public static double clampRepayment(double amount, double remain) {
        // NaN or infinite inputs give 0, so they never reach the stored totals.
        if (!Double.isFinite(amount) || !Double.isFinite(remain)) return 0;
        // Zero or negative amounts, or a debt with nothing left, give 0, which addRepayment treats
        // as no repayment.
        if (amount <= 0 || remain <= 0) return 0;
        return Math.min(amount, remain);
    }

    /**
     * Reads the debt, clamps the amount, stores a repayment row, raises repaid and may close the
     * debt, all in one transaction.
     */
    public void addRepayment(long debtId, double amount, String date, String note) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Debt d = getDebt(debtId);
            // An early return skips setTransactionSuccessful, so endTransaction rolls back;
            // nothing has been written at that point.
            if (d == null) return;
            // remain() is never negative, so an overpaid debt clamps to 0 and the call returns
            // without writing.
            double actual = clampRepayment(amount, d.remain());
            if (actual <= 0) return;
            ContentValues rv = new ContentValues();
            rv.put("debt_id", debtId);
            rv.put("amount", actual);
            rv.put("date", date == null ? "" : date);
            rv.put("note", note == null ? "" : note);
            rv.put("created_at", System.currentTimeMillis());
            db.insert("debt_repayments", null, rv);
            d.repaid += actual;
            // The 0.001 margin absorbs floating-point residue: with amount 100 and repaid 99.9995,
            // the check 99.9995 >= 99.999 holds, so the debt closes.
            if (d.repaid >= d.amount - 0.001) d.closed = 1;
            // updateDebt gets the same writable database from the helper, so this write is part of
            // the open transaction.
            updateDebt(d);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Lists a debt's repayments newest first by creation time, not by the date text.
     */
    public List<Repayment> repayments(long debtId) {
        List<Repayment> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM debt_repayments WHERE debt_id=? ORDER BY created_at DESC",
                new String[]{String.valueOf(debtId)});
        try {
            while (c.moveToNext()) {
                Repayment r = new Repayment();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.debtId = c.getLong(c.getColumnIndexOrThrow("debt_id"));
                r.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
                r.date = c.getString(c.getColumnIndexOrThrow("date"));
                r.note = c.getString(c.getColumnIndexOrThrow("note"));
                r.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
                list.add(r);
            }
        } finally { c.close(); }
        return list;
    }

    /**
     * Returns the remaining totals as {receivable, payable}; closed debts are included but
     * normally have 0 remaining.
     */
    public double[] debtTotals() {
        double rec = 0, pay = 0;
        for (Debt d : debts("all")) {
            // Any type other than receivable is summed as payable.
            if (d.isReceivable()) rec += d.remain();
            else pay += d.remain();
        }
        return new double[]{rec, pay};
    }

    /**
     * Reads the images column as a JSON array of paths; null or empty gives an empty list.
     */
    public static List<String> parseImages(String json) {
        List<String> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception e) {
            // Text that is not a JSON array is kept as a single path, unless it is only
            // whitespace.
            if (!json.trim().isEmpty()) out.add(json.trim());
        }
        return out;
    }

    /**
     * A null list encodes as an empty JSON array, "[]".
     */
    public static String toJson(List<String> list) {
        JSONArray arr = new JSONArray();
        if (list != null) for (String s : list) arr.put(s);
        return arr.toString();
    }

    /**
     * Maps the current cursor row to a Debt, including images.
     */
    private Debt debtFrom(Cursor c) {
        Debt d = new Debt();
        d.id = c.getLong(c.getColumnIndexOrThrow("id"));
        d.type = c.getString(c.getColumnIndexOrThrow("type"));
        d.party = c.getString(c.getColumnIndexOrThrow("party"));
        d.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
        d.repaid = c.getDouble(c.getColumnIndexOrThrow("repaid"));
        d.note = c.getString(c.getColumnIndexOrThrow("note"));
        d.startDate = c.getString(c.getColumnIndexOrThrow("start_date"));
        d.dueDate = c.getString(c.getColumnIndexOrThrow("due_date"));
        d.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
        d.closed = c.getInt(c.getColumnIndexOrThrow("closed"));
        d.images = c.getString(c.getColumnIndexOrThrow("images"));
        return d;
    }

    /**
     * Values of the debts type column; debts() and Debt.isReceivable compare against them.
     */
    public static final String DEBT_RECEIVABLE = "receivable";
    public static final String DEBT_PAYABLE = "payable";

    // Gifts
    public static final String GIFT_OUT = "gift_out";
    /**
     * Values of the gifts type column; giftTotals and giftContacts ignore any other value.
     */
    public static final String GIFT_IN = "gift_in";

    public long addGift(Gift g) {
        ContentValues v = new ContentValues();
        v.put("name", g.name == null ? "" : g.name);
        v.put("amount", g.amount);
        // A null type is stored as GIFT_OUT, matching the Gift class default.
        v.put("type", g.type == null ? GIFT_OUT : g.type);
        v.put("day", g.day == null ? "" : g.day);
        v.put("reason", g.reason == null ? "" : g.reason);
        v.put("relation", g.relation == null ? "" : g.relation);
        v.put("ledger_id", g.ledgerId > 0 ? g.ledgerId : 1);
        v.put("note", g.note == null ? "" : g.note);
        v.put("images", g.images == null ? "" : g.images);
        v.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("gifts", null, v);
    }

    /**
     * Same field rules as addGift but created_at is left as first stored.
     */
    public void updateGift(Gift g) {
        ContentValues v = new ContentValues();
        v.put("name", g.name == null ? "" : g.name);
        v.put("amount", g.amount);
        v.put("type", g.type == null ? GIFT_OUT : g.type);
        v.put("day", g.day == null ? "" : g.day);
        v.put("reason", g.reason == null ? "" : g.reason);
        v.put("relation", g.relation == null ? "" : g.relation);
        v.put("ledger_id", g.ledgerId > 0 ? g.ledgerId : 1);
        v.put("note", g.note == null ? "" : g.note);
        v.put("images", g.images == null ? "" : g.images);
        getWritableDatabase().update("gifts", v, "id=?", new String[]{String.valueOf(g.id)});
    }

    /**
     * Removes the gift's image files first, then the row.
     */
    public void deleteGift(long id) {
        Gift g = getGift(id);
        if (g != null) {
            for (String p : parseImages(g.images)) deleteImageFile(p);
        }
        getWritableDatabase().delete("gifts", "id=?", new String[]{String.valueOf(id)});
    }

    public Gift getGift(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM gifts WHERE id=?", new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) return null;
            return giftFrom(c);
        } finally {
            c.close();
        }
    }

    /**
     * Combines an optional type filter with an optional keyword matched against name, note, reason
     * and relation, newest day first.
     */
    public List<Gift> gifts(String typeFilter, String nameKeyword) {
        String where = "1=1";
        List<String> args = new ArrayList<>();
        // Only the two gift type constants are spliced into the SQL text; any other filter value
        // means no type limit.
        if (GIFT_OUT.equals(typeFilter) || GIFT_IN.equals(typeFilter)) {
            where = "type='" + typeFilter + "'";
        }
        // A blank or null keyword adds no condition, and the trimmed keyword is bound four times,
        // once for each LIKE.
        if (nameKeyword != null && !nameKeyword.trim().isEmpty()) {
            where += " AND (name LIKE ? OR note LIKE ? OR reason LIKE ? OR relation LIKE ?)";
            String kw = "%" + nameKeyword.trim() + "%";
            args.add(kw); args.add(kw); args.add(kw); args.add(kw);
        }
        List<Gift> list = new ArrayList<>();
        // rawQuery gets null instead of an empty array when no keyword was given.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM gifts WHERE " + where + " ORDER BY day DESC, created_at DESC",
                args.isEmpty() ? null : args.toArray(new String[0]));
        try {
            while (c.moveToNext()) list.add(giftFrom(c));
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Returns totals as {in, out}, summed with one grouped query across all ledgers.
     */
    public double[] giftTotals() {
        double in = 0, out = 0;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT type, IFNULL(SUM(amount),0) FROM gifts GROUP BY type", null);
        try {
            while (c.moveToNext()) {
                String t = c.getString(0);
                double s = c.getDouble(1);
                // Rows with any other type value are ignored.
                if (GIFT_IN.equals(t)) in += s;
                else if (GIFT_OUT.equals(t)) out += s;
            }
        } finally {
            c.close();
        }
        return new double[]{in, out};
    }

    /**
     * Returns a map from each day of the month to {income, expense} for one ledger; days without
     * records have no entry.
     */
    public Map<String, double[]> sumsByDay(String yearMonth, long ledgerId) {
        Map<String, double[]> map = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT day, type, IFNULL(SUM(amount),0) FROM records WHERE ledger_id=? AND day LIKE ? GROUP BY day, type",
                new String[]{String.valueOf(ledgerId), yearMonth + "-%"});
        try {
            while (c.moveToNext()) {
                String day = c.getString(0);
                // Rows with a null or empty day are skipped so they cannot create a blank key.
                if (day == null || day.isEmpty()) continue;
                double[] sums = map.get(day);
                if (sums == null) { sums = new double[]{0, 0}; map.put(day, sums); }
                // Index 0 holds income, and every other type, including unknown values, goes to
                // index 1.
                if (TYPE_IN.equals(c.getString(1))) sums[0] += c.getDouble(2);
                else sums[1] += c.getDouble(2);
            }
        } finally {
            c.close();
        }
        return map;
    }

    /**
     * One row of the ledgers table.
     */
    public static class Ledger {
        public long id;
        public String name;
        public int sort;
    }

    /**
     * One month's pay entry; total() derives the net amount from the stored parts.
     */
    public static class MonthRecord {
        public String yearMonth;
        public double base;
        public double otHours;
        public double otRate;
        public double bonus;
        public double other;
        public double deduct;
        public String note = "";
        public long updatedAt;

        /**
         * Overtime pay is hours times rate; for example 10 hours at 30 gives 300.
         */
        public double otPay() {
            return otHours * otRate;
        }

        /**
         * Adds base, overtime, bonus and other, then subtracts deduct; for example 5000 + 300 +
         * 200 + 0 − 100 = 5400.
         */
        public double total() {
            return base + otPay() + bonus + other - deduct;
        }
    }

    /**
     * One income or expense entry; type holds TYPE_IN or TYPE_OUT.
     */
    public static class Record {
        public long id;
        /**
         * Defaults to ledger 1, the same fallback the write methods apply.
         */
        public long ledgerId = 1;
        public String type;
        public String category;
        public double amount;
        public String day;
        public String note = "";
    }

    /**
     * One category's share in rank(), totalled over a month.
     */
    public static class RankItem {
        public String category;
        public double total;
    }

    /**
     * One chart point from trend(), labelled by month, weekday position or day number.
     */
    public static class TrendPoint {
        public String label;
        public double value;
    }

    /**
     * One row of the categories table.
     */
    public static class Category {
        public long id;
        public String name;
        public String type;
        public int sort;
    }

    /**
     * One row of the budgets table.
     */
    public static class Budget {
        public long ledgerId;
        public String yearMonth;
        public double amount;
    }

    /**
     * A rule that repeats a record on a given day of each month.
     */
    public static class Recurrence {
        public long id;
        public long ledgerId = 1;
        public String type;
        public String category;
        public double amount;
        public int dayOfMonth;
        public String note = "";
        public boolean active;
        public String lastMonth = "";
    }

    /**
     * A money debt in either direction; remain() derives what is still owed from amount and
     * repaid.
     */
    public static class Debt {
        public long id;
        public String type = DEBT_RECEIVABLE;
        public String party = "";
        public double amount;
        public double repaid;
        public String note = "";
        public String startDate = "";
        public String dueDate = "";
        public String images = "";
        public long createdAt;
        /**
         * Stored as an integer flag, 1 for closed and 0 for open, to match the column and the
         * debts() filters.
         */
        public int closed;

        public boolean isReceivable() {
            return DEBT_RECEIVABLE.equals(type);
        }

        /**
         * Never negative: amount 100 with repaid 120 gives 0, not −20.
         */
        public double remain() {
            return Math.max(0, amount - repaid);
        }
    }

    /**
     * One row of debt_repayments.
     */
    public static class Repayment {
        public long id;
        public long debtId;
        public double amount;
        public String date = "";
        public String note = "";
        public long createdAt;
    }

    /**
     * One gift given or received, with a JSON list of image paths.
     */
    public static class Gift {
        public long id;
        public String name = "";
        public double amount;
        public String type = GIFT_OUT; // gift_out (我送出的) / gift_in (我收到的)
        public String day = "";
        public String reason = "";
        public String relation = "";
        public long ledgerId = 1;
        public String note = "";
        public String images = "";
        public long createdAt;

        /**
         * True only for GIFT_OUT; a null or unknown type counts as not out.
         */
        public boolean isOut() {
            return GIFT_OUT.equals(type);
        }
    }

    /**
     * Per-name gift totals built by giftContacts.
     */
    public static class GiftContact {
        public String name;
        public double in;  // 收礼
        public double out; // 送礼
        /**
         * Number of gift rows under this name across both types.
         */
        public int count;
    }

    /**
     * Per-name view that merges remaining debts and gift totals.
     */
    public static class CombinedContact {
        public String name = "";
        public double receivableRemain; // 我借出未还
        public double payableRemain;    // 我借入未还
        public double giftOut;          // 我送出
        public double giftIn;           // 我收到
        /**
         * Debts under the name each add 1, and gift rows add their row count.
         */
        public int count;
        /**
         * Net balance toward the person; for example 500 receivable and 200 received minus 100
         * payable and 300 given gives 300.
         */
        public double net() {
            return receivableRemain + giftIn - payableRemain - giftOut;
        }
    }

    /**
     * Groups gifts by exact name and type, then merges both type rows into one contact per name,
     * sorted by Chinese collation.
     */
    public List<GiftContact> giftContacts() {
        List<GiftContact> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT name, type, IFNULL(SUM(amount),0), COUNT(*) FROM gifts GROUP BY name, type", null);
        try {
            // A LinkedHashMap keeps one contact per name, so the two type rows of the same name
            // land on the same object.
            Map<String, GiftContact> map = new LinkedHashMap<>();
            while (c.moveToNext()) {
                String name = c.getString(0);
                String type = c.getString(1);
                double sum = c.getDouble(2);
                GiftContact gc = map.get(name);
                if (gc == null) { gc = new GiftContact(); gc.name = name; map.put(name, gc); }
                if (GIFT_IN.equals(type)) gc.in += sum;
                else if (GIFT_OUT.equals(type)) gc.out += sum;
                // Counts are added for every type, including rows whose type matched neither
                // constant.
                gc.count += c.getInt(3);
            }
            list.addAll(map.values());
        } finally {
            c.close();
        }
        // Collator orders Chinese names by the locale's collation rules rather than by code point;
        // null names compare as empty text.
        Collator coll = Collator.getInstance(Locale.CHINA);
        Collections.sort(list, (a, b) -> coll.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name));
        return list;
    }

    /**
     * Merges debts and gift contacts by trimmed name, so a debt party and a gift name with the
     * same trimmed text become one contact.
     */
    public List<CombinedContact> combinedContacts() {
        Map<String, CombinedContact> map = new LinkedHashMap<>();
        for (Debt d : debts("all")) {
            // Names are trimmed before matching, so "A" and "A " share an entry, and empty names
            // are dropped.
            String name = d.party == null ? "" : d.party.trim();
            if (name.isEmpty()) continue;
            CombinedContact cc = map.get(name);
            if (cc == null) { cc = new CombinedContact(); cc.name = name; map.put(name, cc); }
            // Each debt adds 1 to the count whether it is open or closed.
            cc.count++;
            if (d.isReceivable()) cc.receivableRemain += d.remain();
            else cc.payableRemain += d.remain();
        }
        // giftContacts already merges in and out per name, so each name adds its gift totals here
        // once per distinct untrimmed name.
        for (GiftContact g : giftContacts()) {
            String name = g.name == null ? "" : g.name.trim();
            if (name.isEmpty()) continue;
            CombinedContact cc = map.get(name);
            if (cc == null) { cc = new CombinedContact(); cc.name = name; map.put(name, cc); }
            cc.count += g.count;
            cc.giftIn += g.in;
            cc.giftOut += g.out;
        }
        ArrayList<CombinedContact> list = new ArrayList<>(map.values());
        Collator coll = Collator.getInstance(Locale.CHINA);
        // Names are never null here because empty names were skipped and the rest were trimmed.
        Collections.sort(list, (a, b) -> coll.compare(a.name, b.name));
        return list;
    }

    /**
     * Maps the current cursor row to a Gift.
     */
    private Gift giftFrom(Cursor c) {
        Gift g = new Gift();
        g.id = c.getLong(c.getColumnIndexOrThrow("id"));
        g.name = c.getString(c.getColumnIndexOrThrow("name"));
        g.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
        g.type = c.getString(c.getColumnIndexOrThrow("type"));
        g.day = c.getString(c.getColumnIndexOrThrow("day"));
        g.reason = c.getString(c.getColumnIndexOrThrow("reason"));
        g.relation = c.getString(c.getColumnIndexOrThrow("relation"));
        g.ledgerId = c.getLong(c.getColumnIndexOrThrow("ledger_id"));
        g.note = c.getString(c.getColumnIndexOrThrow("note"));
        g.images = c.getString(c.getColumnIndexOrThrow("images"));
        g.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
        return g;
    }

    /**
     * Reads a JSON array of strings from the gift settings preferences; a missing key gives an
     * empty list.
     */
    private List<String> loadJsonArr(String key) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String raw = sp.getString(key, "");
        List<String> out = new ArrayList<>();
        // Malformed stored text throws in the JSONArray constructor, which is caught, so the list
        // comes back empty.
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Writes the whole list back under the key; a null list is stored as "[]".
     */
    private void saveJsonArr(String key, List<String> list) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        JSONArray arr = new JSONArray();
        if (list != null) for (String s : list) arr.put(s);
        // apply() commits in the background but updates the in-memory preferences at once, so the
        // next loadJsonArr already sees the change.
        sp.edit().putString(key, arr.toString()).apply();
    }

    /**
     * Returns the saved relation choices in insertion order.
     */
    public List<String> giftRelations() {
        return loadJsonArr("relations");
    }

    /**
     * Adds the relation only if it is not already in the list, so there are no duplicates.
     */
    public void addGiftRelation(String r) {
        List<String> list = loadJsonArr("relations");
        if (!list.contains(r)) { list.add(r); saveJsonArr("relations", list); }
    }

    /**
     * Removes the first matching entry and saves the list even when nothing was removed.
     */
    public void deleteGiftRelation(String r) {
        List<String> list = loadJsonArr("relations");
        list.remove(r);
        saveJsonArr("relations", list);
    }

    /**
     * Returns the saved reason choices in insertion order.
     */
    public List<String> giftReasons() {
        return loadJsonArr("reasons");
    }

    /**
     * Adds the reason only if it is absent, keeping the list free of duplicates.
     */
    public void addGiftReason(String r) {
        List<String> list = loadJsonArr("reasons");
        if (!list.contains(r)) { list.add(r); saveJsonArr("reasons", list); }
    }

    /**
     * Removes one matching reason and rewrites the list.
     */
    public void deleteGiftReason(String r) {
        List<String> list = loadJsonArr("reasons");
        list.remove(r);
        saveJsonArr("reasons", list);
    }

    /**
     * Amount choices are kept as strings, so "100" and "100.0" count as different entries.
     */
    public List<String> giftAmounts() {
        return loadJsonArr("amounts");
    }

    /**
     * Adds the amount only if the same string is not already stored.
     */
    public void addGiftAmount(String a) {
        List<String> list = loadJsonArr("amounts");
        if (!list.contains(a)) { list.add(a); saveJsonArr("amounts", list); }
    }

    /**
     * Removes one matching amount string and rewrites the list.
     */
    public void deleteGiftAmount(String a) {
        List<String> list = loadJsonArr("amounts");
        list.remove(a);
        saveJsonArr("amounts", list);
    }

    /**
     * Preferences file shared by the relation, reason and amount lists, each stored under its own
     * key.
     */
    private static final String PREF = "xzb_gift_settings";
}
