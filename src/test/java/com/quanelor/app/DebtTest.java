/*
 * Covers debts end to end: AddDebtActivity with a photo picked from the gallery and one taken by
 * the camera while the screen is recreated, the DebtActivity list's repay, edit and delete
 * actions, the DebtImageActivity photo page, and the cap that keeps repayments from exceeding what
 * is owed. pickPhoto and shootAcrossRecreation are package-level helpers that GiftTest reuses for
 * the gift screens. Debt photos are expected to live in GiftPhoto.dir as well.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Job 14: debts added, repaid, edited, deleted, with photos. */
@RunWith(RobolectricTestRunner.class)
public class DebtTest {

    /** Picks a file as the gallery's answer to the screen's last request. */
    static void pickPhoto(Activity a, View addTile) throws Exception {
        addTile.performClick();
        T.idle();
        // Item 1 of the photo dialog is the gallery choice and item 0 is the camera, so the next
        // request must be ACTION_PICK.
        T.item(T.dialog(), 1);
        Intent pick = T.next(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The four bytes only give the file some content; the tests check paths and counts, never
        // the image data.
        File img = File.createTempFile("photo", ".jpg");
        Files.write(img.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
    }

    /** Takes a photo with the camera while the screen is recreated (rotation, or the process killed) before it answers. */
    static void shootAcrossRecreation(ActivityController<? extends Activity> c, String addTile) throws Exception {
        // Every test has its own app folders, but FileProvider keeps the first one's in a static cache.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache map is read through reflection as a static field, so get(null) needs no
        // instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        T.click(T.root(c.get()), addTile);
        T.item(T.dialog(), 0); // 📷 拍照
        Intent cam = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        Uri out = cam.getClipData().getItemAt(0).getUri(); // the camera writes here
        // The screen is recreated before the camera answers, so the new instance has to remember
        // where the photo was meant to go.
        c.recreate();
        // The test plays the camera's part by writing the file named by the URI's last segment
        // into GiftPhoto.dir, where it assumes that URI points.
        Files.write(new File(GiftPhoto.dir(c.get()), out.getLastPathSegment()).toPath(), new byte[]{1, 2, 3, 4});
        // The result carries no data, like a camera given an output URI, so the screen has to find
        // the photo from the location it saved, not from the result.
        shadowOf(c.get()).receiveResult(cam, Activity.RESULT_OK, null);
    }

    /**
     * One picked photo plus one shot across recreation gives 2 on the saved debt; the photo page
     * then adds a third through the same recreated-camera path.
     */
    @Test public void photosOutliveARecreatedScreen() throws Exception {
        ActivityController<AddDebtActivity> add = Robolectric.buildActivity(AddDebtActivity.class).setup();
        pickPhoto(add.get(), T.find(T.root(add.get()), "＋"));
        shootAcrossRecreation(add, "＋");
        T.type(T.root(add.get()), "对方", "李四");
        T.type(T.root(add.get()), "金额", "300");
        T.click(T.root(add.get()), "保存");
        Db db = new Db(add.get());
        Db.Debt d = db.debts("all").get(0);
        assertEquals(2, Db.parseImages(d.images).size());

        ActivityController<DebtImageActivity> photos = Robolectric.buildActivity(DebtImageActivity.class, new Intent().putExtra("id", d.id)).setup();
        shootAcrossRecreation(photos, "＋ 添加照片");
        assertEquals(3, Db.parseImages(db.getDebt(d.id).images).size());
    }

    @Test public void addRepayEditAndDeleteADebtWithAPhoto() throws Exception {
        AddDebtActivity add = T.start(AddDebtActivity.class);
        T.type(T.root(add), "对方", "李四");
        T.type(T.root(add), "金额", "300");
        T.type(T.root(add), "事由", "周转");
        pickPhoto(add, T.find(T.root(add), "＋"));
        T.click(T.root(add), "保存");
        Db db = new Db(add);
        Db.Debt d = db.debts("all").get(0);
        assertEquals("李四", d.party);
        // No type was chosen on the form, so the default is expected to be a receivable.
        assertEquals(Db.DEBT_RECEIVABLE, d.type);
        List<String> photos = Db.parseImages(d.images);
        assertEquals(1, photos.size());
        // The stored path lies inside GiftPhoto.dir rather than at the picked temp file, which is
        // why deleting the photo later can remove that file.
        assertTrue(photos.get(0).startsWith(GiftPhoto.dir(add).getPath()));

        DebtActivity list = T.start(DebtActivity.class);
        assertNotNull(T.find(T.root(list), "📷 1 张借条/欠条"));
        T.click(T.root(list), "周转");
        T.item(T.dialog(), 0); // 💵 还款
        View form = T.dialogView();
        ((EditText) T.find(form, "本次还款金额")).setText("350");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        // Repaying 350 against 300 owed is refused with a toast naming the remaining 300.00.
        assertEquals("还款不能超过剩余待还 ¥300.00", T.toast());
        T.click(T.root(list), "周转");
        T.item(T.dialog(), 0);
        ((EditText) T.find(T.dialogView(), "本次还款金额")).setText("100");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        // Repaying 100 of 300 leaves 200, shown on the debt's row.
        assertNotNull(T.find(T.root(list), "已还 ¥100.00 / 剩余 ¥200.00"));

        T.click(T.root(list), "周转");
        T.item(T.dialog(), 1); // ✏ 编辑
        AddDebtActivity edit = T.start(AddDebtActivity.class, T.next(list));
        ((EditText) T.find(T.root(edit), "300")).setText("100");
        T.click(T.root(edit), "保存修改");
        d = db.getDebt(d.id);
        assertEquals(1, d.closed); // repaid 100 of the new 100
        list = T.start(DebtActivity.class);
        assertNotNull(T.find(T.root(list), "已结清"));

        DebtImageActivity photosPage = T.start(DebtImageActivity.class, new Intent().putExtra("id", d.id));
        pickPhoto(photosPage, T.find(T.root(photosPage), "＋ 添加照片"));
        // The page now holds the original photo plus the new one; deleting the first must remove
        // both its file and its entry, leaving one.
        assertEquals(2, Db.parseImages(db.getDebt(d.id).images).size());
        T.click(T.root(photosPage), "✕ 删除");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(photos.get(0)).exists());
        assertEquals(1, Db.parseImages(db.getDebt(d.id).images).size());

        T.click(T.root(list), "周转");
        // The list was reopened after the debt was settled, so the delete action sits at index 1
        // of its dialog.
        T.item(T.dialog(), 1); // 🗑 删除 (a settled debt has no 还款)
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.debts("all").isEmpty());
        // Deleting the debt must also drop its repayment rows.
        assertTrue(db.repayments(d.id).isEmpty());
    }

    /**
     * For a payable of 100, 70 is taken in full, the next 50 is cut to the 30 still owed, and -5
     * is ignored, so only two rows exist, the debt is closed and the second total falls to 0.
     */
    @Test public void repaymentIsCappedAtWhatIsOwed() {
        Db db = new Db(org.robolectric.RuntimeEnvironment.getApplication());
        Db.Debt d = new Db.Debt();
        d.party = "王五"; d.amount = 100; d.type = Db.DEBT_PAYABLE;
        long id = db.addDebt(d);
        db.addRepayment(id, 70, "2026-01-01", "");
        db.addRepayment(id, 50, "2026-01-02", "");
        db.addRepayment(id, -5, "2026-01-03", "");
        assertEquals(100, db.getDebt(id).repaid, 0);
        assertEquals(1, db.getDebt(id).closed);
        List<Db.Repayment> paid = db.repayments(id);
        assertEquals(2, paid.size());
        assertEquals(100, paid.get(0).amount + paid.get(1).amount, 0); // 70, then 30 of the 50
        assertEquals(0, db.debtTotals()[1], 0);
    }
}
