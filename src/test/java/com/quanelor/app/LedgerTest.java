/*
 * LedgerActivity is expected to make a newly added ledger current, switch back to the default
 * ledger, rename a ledger on long press, and, on deleting the current ledger, fall back to ledger
 * 1 and move its records there, hiding the delete action once only the default remains.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: LedgerActivity adds, switches, renames and deletes ledgers. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    @Test public void addSwitchRenameDelete() {
        LedgerActivity a = T.start(LedgerActivity.class);
        Db db = new Db(a);
        Prefs prefs = new Prefs(a);
        ((EditText) T.find(T.root(a), "新账本名称")).setText("工地开销");
        T.click(T.root(a), "添加");
        // Index 0 is the default ledger, which has id 1, so index 1 is the one just added.
        long site = db.ledgers().get(1).id;
        assertEquals(site, prefs.currentLedger());
        assertNotNull(T.find(T.root(a), "✓ 工地开销"));

        T.click(T.root(a), "使用"); // back to the default ledger
        assertEquals(1, prefs.currentLedger());
        T.longPress(T.root(a), "工地开销");
        EditText name = (EditText) T.dialogView();
        name.setText("家庭账");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("家庭账", db.ledgers().get(1).name);

        Db.Record r = new Db.Record();
        r.ledgerId = site; r.type = "out"; r.category = "餐饮"; r.amount = 9; r.day = "2026-01-02";
        long id = db.addRecord(r);
        // This makes the second ledger current again, so the deletion below removes the current
        // ledger and must move the selection back to 1.
        T.click(T.root(a), "使用");
        T.click(T.root(a), "删除");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, db.ledgers().size());
        assertEquals(1, prefs.currentLedger());
        // The record on the deleted ledger is kept and moved to ledger 1 rather than removed.
        assertEquals(1, db.getRecord(id).ledgerId);
        assertNull(T.find(T.root(a), "删除")); // only the default ledger is left
    }
}
