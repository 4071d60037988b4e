/*
 * Walks the gift book from settings to deletion. A custom preset amount of 888 is added in
 * settings and used in AddGiftActivity together with a reason, a new custom relation and a gallery
 * photo. The gift is then followed through GiftActivity's home, filter, search, statistics and
 * contacts tabs, after which its relation is removed from settings, its photo is viewed, its type
 * is edited and it is deleted. The second test reuses DebtTest's helpers to check that photos
 * survive a recreated form, that abandoning the form empties GiftPhoto.dir, and that a saved gift
 * gains a camera photo.
 */
package com.quanelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 15: gifts added with lists and a photo, filtered, searched, counted, per contact, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    /**
     * Expects the open dialog's whole view to be a single EditText; it fills in the text and
     * confirms.
     */
    private static void custom(String text) {
        ((EditText) T.dialogView()).setText(text);
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void addAGiftThenBrowseItOnEveryTab() throws Exception {
        GiftActivity g = T.start(GiftActivity.class);
        T.click(T.root(g), "设置");
        T.click(T.root(g), "自定义金额");
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE); // ＋ 添加
        custom("888");

        AddGiftActivity add = T.start(AddGiftActivity.class);
        View root = T.root(add);
        T.type(root, "姓名", "表哥");
        // The 888 preset added in settings above is now one of the form's amount choices.
        T.click(root, "888");
        T.click(root, "收礼");
        T.click(root, "选择事由");
        T.item(T.dialog(), 0); // 结婚
        T.click(root, "选择关系");
        // The last item of the relation list opens the custom-relation entry.
        T.item(T.dialog(), T.dialog().getListView().getCount() - 1); // ＋ 自定义关系
        custom("表亲");
        DebtTest.pickPhoto(add, T.find(root, "＋"));
        T.click(root, "保存");
        Db db = new Db(add);
        Db.Gift gift = db.gifts("all", null).get(0);
        assertEquals(888, gift.amount, 0);
        assertEquals(Db.GIFT_IN, gift.type);
        assertEquals("结婚", gift.reason);
        assertEquals("表亲", gift.relation);
        // Saving with a custom relation also stores it as a relation option for later forms.
        assertTrue(db.giftRelations().contains("表亲"));
        assertEquals(1, Db.parseImages(gift.images).size());

        g = T.start(GiftActivity.class);
        root = T.root(g);
        assertNotNull(T.find(root, "表亲 · 结婚"));
        T.click(root, "送礼");
        // The gift was received, so the "given" filter must hide it.
        assertNull(T.find(root, "表哥"));
        T.click(root, "全部");
        ((EditText) T.find(root, "输入名字、备注")).setText("结婚");
        assertNotNull(T.find(root, "表哥"));
        ((EditText) T.find(root, "输入名字、备注")).setText("没有这个");
        assertNotNull(T.find(root, "没有匹配的记录"));

        T.click(root, "统计");
        assertNotNull(T.find(root, "总计（1人1笔）"));
        // The statistics tab counts one person with one entry in total, and one entry in its
        // breakdown line.
        assertNotNull(T.find(root, "（1笔）"));
        T.click(root, "联系人");
        T.click(root, "表哥"); // back home, searching this contact
        assertEquals("表哥", ((EditText) T.find(root, "输入名字、备注")).getText().toString());

        T.click(root, "设置");
        T.click(root, "自定义关系");
        T.click(T.dialogView(), "删除");
        // Removing the relation option leaves the saved gift's label untouched, as the row clicked
        // below still reads "表亲 · 结婚".
        assertTrue(db.giftRelations().isEmpty());
        T.dialog().dismiss();

        T.click(root, "首页");
        T.click(root, "表亲 · 结婚");
        T.item(T.dialog(), 2); // 📷 查看照片
        GiftImageActivity photos = T.start(GiftImageActivity.class, T.next(g));
        assertNotNull(T.find(T.root(photos), "✕"));

        T.click(root, "表亲 · 结婚");
        T.item(T.dialog(), 0); // ✏ 编辑
        AddGiftActivity edit = T.start(AddGiftActivity.class, T.next(g));
        T.click(T.root(edit), "送礼");
        T.click(T.root(edit), "保存修改");
        // Switching to the given type on the edit form must update the stored gift.
        assertEquals(Db.GIFT_OUT, db.getGift(gift.id).type);

        T.click(root, "表亲 · 结婚");
        T.item(T.dialog(), 1); // 🗑 删除
        T.button(T.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.gifts("all", null).isEmpty());
        assertNull(T.find(root, "表亲 · 结婚"));
    }

    @Test public void photosOutliveARecreatedScreenAndAnAbandonedFormDeletesThem() throws Exception {
        ActivityController<AddGiftActivity> add = Robolectric.buildActivity(AddGiftActivity.class).setup();
        DebtTest.pickPhoto(add.get(), T.find(T.root(add.get()), "＋"));
        DebtTest.shootAcrossRecreation(add, "＋");
        // One ✕ per photo: the picked one and the one shot across recreation.
        assertEquals(2, T.texts(T.root(add.get())).stream().filter("✕"::equals).count());
        add.get().finish();
        add.pause().stop().destroy();
        // Finishing and destroying the unsaved form must delete the photos it had taken, leaving
        // the folder empty.
        assertEquals(0, GiftPhoto.dir(add.get()).listFiles().length);

        Db db = new Db(add.get());
        Db.Gift g = new Db.Gift();
        g.name = "表哥";
        long id = db.addGift(g);
        ActivityController<GiftImageActivity> photos = Robolectric.buildActivity(GiftImageActivity.class, new Intent().putExtra("id", id)).setup();
        DebtTest.shootAcrossRecreation(photos, "＋ 添加照片");
        // The gift was saved with no photos, so the camera shot across recreation is its only one.
        assertEquals(1, Db.parseImages(db.getGift(id).images).size());
    }
}
