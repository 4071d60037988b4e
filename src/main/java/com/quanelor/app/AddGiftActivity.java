/*
 * Builds a form, in code, for creating or editing a gift record that is either given or received,
 * with name, amount, date, reason, relation, ledger, note and photos. onCreate lays out the views.
 * When the "id" extra is above zero, load() fills the form from the database; save() then checks
 * the input and writes the record. Photo paths live in images. Files captured or copied during
 * this session go into sessionAdded and are deleted in onDestroy if the screen finishes unsaved.
 * Files the user removes wait in pendingDelete until a save succeeds. Camera and gallery results
 * arrive in onActivityResult, and the photo lists plus the camera target survive recreation
 * through onSaveInstanceState.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** 新增人情：姓名 + 金额(收/送) + 日期 + 事由 + 关系 + 图片 */
public class AddGiftActivity extends AppCompatActivity {

    private Db db;
    /**
     * -1 means a new record; every check uses editId > 0, so 0 is treated as new too.
     */
    private long editId = -1;
    private TextView dateLabel;
    /**
     * month is zero-based like Calendar.MONTH; fmtDate and save add one when showing or storing
     * it.
     */
    private int year, month, day;
    /**
     * Holds either "gift_out" or "gift_in"; only setType changes it after construction.
     */
    private String type = "gift_out";
    private EditText etName, etAmount, etNote;
    private Button btnOut, btnIn;
    /**
     * Starts at 1; updateLedgerLabel shows the fallback label when no ledger has this id.
     */
    private long ledgerId = 1;
    private TextView reasonLabel, relationLabel, ledgerLabel;

    private LinearLayout imgBox;
    private ArrayList<String> images = new ArrayList<>();

    /** 本次编辑会话里新增（尚未保存）的图片，取消时清理 */
    private final ArrayList<String> sessionAdded = new ArrayList<>();
    /**
     * Removed photos are only queued here, so leaving without saving keeps a stored record's files
     * intact.
     */
    private final ArrayList<String> pendingDelete = new ArrayList<>();
    /**
     * Set only after the database write in save(); onDestroy reads it to decide whether to delete
     * the session's new files.
     */
    private boolean saved = false;

    private static final int REQ_CAMERA = 101;
    private static final int REQ_GALLERY = 102;
    /**
     * Target file handed to the camera; it is kept across recreation and cleared after any camera
     * result.
     */
    private File pendingCameraFile;

    /**
     * These defaults are appended after the stored entries, skipping any already present, so
     * stored entries come first.
     */
    private static final String[] DEF_REASONS =
            {"结婚", "乔迁", "生日", "宝宝满月", "白事"};
    private static final String[] DEF_RELATIONS =
            {"朋友", "同事", "同学", "亲戚", "邻居", "其他"};
    private static final String[] DEF_AMOUNTS =
            {"100", "200", "300", "500", "600", "800", "1000"};

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        db = new Db(this);
        // Any id above zero switches the title, the save button text and the save path to edit
        // mode.
        editId = getIntent().getLongExtra("id", -1);

        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(form); root.addView(scroll); setContentView(root);

        int p = Ui.dp(this, 16);

        LinearLayout head = Ui.row(this); head.setPadding(p, p, p, Ui.dp(this, 8));
        head.addView(Ui.tv(this, editId > 0 ? "编辑人情" : "新增人情", 22, Ui.TEXT, Typeface.BOLD), Ui.lpw(1));
        form.addView(head);

        LinearLayout tRow = new LinearLayout(this); tRow.setOrientation(LinearLayout.HORIZONTAL);
        tRow.setPadding(p, 0, p, Ui.dp(this, 8));
        btnOut = Ui.outlineBtn(this, "送礼");
        btnIn = Ui.outlineBtn(this, "收礼");
        LinearLayout.LayoutParams lop = Ui.lpw(1); lop.setMargins(0, 0, Ui.dp(this, 6), 0);
        btnOut.setLayoutParams(lop);
        LinearLayout.LayoutParams lin = Ui.lpw(1); lin.setMargins(Ui.dp(this, 6), 0, 0, 0);
        btnIn.setLayoutParams(lin);
        btnOut.setOnClickListener(v -> setType("gift_out"));
        btnIn.setOnClickListener(v -> setType("gift_in"));
        tRow.addView(btnOut); tRow.addView(btnIn);
        form.addView(tRow);

        form.addView(label("姓名"));
        etName = Ui.textInput(this, "", "请输入姓名");
        form.addView(field(etName));

        form.addView(label("金额"));
        etAmount = Ui.input(this, ""); etAmount.setHint("请输入金额");
        form.addView(field(etAmount));
        // 常用金额：点一下自动填充
        LinearLayout amtRow = new LinearLayout(this); amtRow.setOrientation(LinearLayout.HORIZONTAL);
        amtRow.setPadding(p, 0, p, Ui.dp(this, 8));
        // amounts() is read once while the form is built; each button captures its own string, so
        // tapping "500" fills the amount field with "500".
        for (String a : amounts()) {
            Button ab = Ui.outlineBtn(this, a);
            ab.setOnClickListener(v -> etAmount.setText(a));
            amtRow.addView(ab);
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false); hs.addView(amtRow); form.addView(hs);

        form.addView(label("日期"));
        dateLabel = Ui.tv(this, fmtDate(), 16, Ui.TEXT, Typeface.BOLD);
        dateLabel.setBackground(Ui.card(Color.WHITE, 10, this));
        dateLabel.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
        dateLabel.setClickable(true); dateLabel.setOnClickListener(v -> pickDate());
        form.addView(field(dateLabel));

        form.addView(label("事由"));
        reasonLabel = Ui.tv(this, "选择事由", 16, Ui.GRAY, Typeface.NORMAL);
        reasonLabel.setBackground(Ui.card(Color.WHITE, 10, this));
        reasonLabel.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
        reasonLabel.setClickable(true); reasonLabel.setOnClickListener(v -> pickReason());
        form.addView(field(reasonLabel));

        form.addView(label("关系"));
        relationLabel = Ui.tv(this, "选择关系", 16, Ui.GRAY, Typeface.NORMAL);
        relationLabel.setBackground(Ui.card(Color.WHITE, 10, this));
        relationLabel.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
        relationLabel.setClickable(true); relationLabel.setOnClickListener(v -> pickRelation());
        form.addView(field(relationLabel));

        form.addView(label("账簿"));
        ledgerLabel = Ui.tv(this, "默认账本", 16, Ui.TEXT, Typeface.BOLD);
        ledgerLabel.setBackground(Ui.card(Color.WHITE, 10, this));
        ledgerLabel.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
        ledgerLabel.setClickable(true); ledgerLabel.setOnClickListener(v -> pickLedger());
        form.addView(field(ledgerLabel));

        form.addView(label("备注"));
        etNote = Ui.textInput(this, "", "选填");
        form.addView(field(etNote));

        form.addView(label("图片（选填）"));
        imgBox = new LinearLayout(this);
        imgBox.setOrientation(LinearLayout.HORIZONTAL);
        imgBox.setLayoutParams(fieldLp());
        form.addView(imgBox);

        Button save = Ui.primaryBtn(this, editId > 0 ? "保存修改" : "保存");
        LinearLayout.LayoutParams sp2 = Ui.lp(-1, Ui.dp(this, 50));
        sp2.setMargins(p, Ui.dp(this, 16), p, Ui.dp(this, 16));
        save.setOnClickListener(v -> save());
        form.addView(save, sp2);

        // Paints the toggle for the default "gift_out" before load() may replace the type from the
        // stored record.
        setType(type);
        // New record: draw the empty photo strip with its add tile and resolve the label for
        // ledger 1.
        if (editId > 0) load(); else { refreshImages(); updateLedgerLabel(); }
        // A recreated screen (rotation, or the process killed while the camera is open) takes
        // back its photos, the files to clean up and the camera's target file.
        if (s != null) {
            // Runs after load(), so restored state replaces what was just read from the database
            // and unsaved photo changes are not lost.
            images = s.getStringArrayList("images");
            sessionAdded.addAll(s.getStringArrayList("sessionAdded"));
            pendingDelete.addAll(s.getStringArrayList("pendingDelete"));
            String cam = s.getString("pendingCameraFile");
            if (cam != null) pendingCameraFile = new File(cam);
            refreshImages();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putStringArrayList("images", images);
        out.putStringArrayList("sessionAdded", sessionAdded);
        out.putStringArrayList("pendingDelete", pendingDelete);
        if (pendingCameraFile != null) out.putString("pendingCameraFile", pendingCameraFile.getAbsolutePath());
    }

    /**
     * Returns a new params object on each call so no two views share one.
     */
    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 10));
        return lp;
    }

    private View field(View w) {
        LinearLayout box = new LinearLayout(this); box.setLayoutParams(fieldLp());
        box.addView(w, Ui.lp(-1, -2));
        return box;
    }

    private TextView label(String text) {
        TextView t = Ui.tv(this, text, 13, Ui.GRAY, Typeface.BOLD);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 2));
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * The selected button gets a filled background with white text, red for given and green for
     * received; the other button gets white with blue text.
     */
    private void setType(String t) {
        type = t;
        boolean isOut = "gift_out".equals(type);
        btnOut.setTextColor(isOut ? Color.WHITE : Ui.BLUE);
        btnOut.setBackground(Ui.card(isOut ? Ui.RED : Color.WHITE, 20, this));
        btnIn.setTextColor(isOut ? Ui.BLUE : Color.WHITE);
        btnIn.setBackground(Ui.card(isOut ? Color.WHITE : Ui.GREEN, 20, this));
    }

    private String fmtDate() {
        // Adds one to the zero-based month, so month index 0 is shown as 1.
        return String.format(Locale.CHINA, "%d年%d月%d日", year, month + 1, day);
    }

    private void pickDate() {
        // The picker reports a zero-based month, which is stored as is, matching the field's
        // convention.
        new DatePickerDialog(this, (v, y, mo, d) -> {
            year = y; month = mo; day = d; dateLabel.setText(fmtDate());
        }, year, month, day).show();
    }

    private void load() {
        Db.Gift g = db.getGift(editId);
        // A missing record closes the screen at once, before any field is filled.
        if (g == null) { Toast.makeText(this, "记录不存在", Toast.LENGTH_SHORT).show(); finish(); return; }
        type = g.type; setType(type);
        etName.setText(g.name);
        etAmount.setText(Ui.trim(g.amount));
        etNote.setText(g.note);
        ledgerId = g.ledgerId;
        updateLedgerLabel();
        // Only day strings shaped like dddd-dd-dd are parsed; any other value keeps today's date.
        // For example, a month part "03" becomes 3, then month 2.
        if (g.day != null && g.day.matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] ds = g.day.split("-");
            year = Integer.parseInt(ds[0]); month = Integer.parseInt(ds[1]) - 1; day = Integer.parseInt(ds[2]);
            dateLabel.setText(fmtDate());
        }
        // An empty or null reason leaves the gray placeholder, which save() turns back into "".
        if (g.reason != null && !g.reason.isEmpty()) { reasonLabel.setText(g.reason); reasonLabel.setTextColor(Ui.TEXT); }
        if (g.relation != null && !g.relation.isEmpty()) { relationLabel.setText(g.relation); relationLabel.setTextColor(Ui.TEXT); }
        // Copies into a new ArrayList so later add and remove calls work on a list this screen
        // owns.
        images = new ArrayList<>(Db.parseImages(g.images));
        refreshImages();
    }

    private void updateLedgerLabel() {
        // Linear scan over all ledgers; the first one with a matching id wins.
        for (Db.Ledger lg : db.ledgers()) {
            if (lg.id == ledgerId) { ledgerLabel.setText(lg.name); return; }
        }
        ledgerLabel.setText("默认账本");
    }

    private void pickLedger() {
        List<Db.Ledger> ledgers = db.ledgers();
        CharSequence[] items = new CharSequence[ledgers.size()];
        // Item i in the dialog is position i in the captured ledgers list, so the click handler
        // maps it straight back to an id.
        for (int i = 0; i < ledgers.size(); i++) items[i] = ledgers.get(i).name;
        new AlertDialog.Builder(this).setTitle("选择账簿")
                .setItems(items, (d, i) -> { ledgerId = ledgers.get(i).id; updateLedgerLabel(); })
                .setNegativeButton("取消", null).show();
    }

    private List<String> reasons() {
        // Defaults are added in place to the list that db.giftReasons() returns.
        List<String> l = db.giftReasons();
        for (String d : DEF_REASONS) if (!l.contains(d)) l.add(d);
        return l;
    }

    private List<String> relations() {
        List<String> l = db.giftRelations();
        for (String d : DEF_RELATIONS) if (!l.contains(d)) l.add(d);
        return l;
    }

    private List<String> amounts() {
        List<String> l = db.giftAmounts();
        for (String d : DEF_AMOUNTS) if (!l.contains(d)) l.add(d);
        return l;
    }

    private void pickReason() {
        final List<String> list = reasons();
        List<String> shown = new ArrayList<>(list);
        // One extra last entry is added, so an index equal to list.size() means the custom option.
        shown.add("＋ 自定义事由");
        new AlertDialog.Builder(this).setTitle("选择事由")
                .setItems(shown.toArray(new CharSequence[0]), (d, i) -> {
                    if (i < list.size()) { reasonLabel.setText(list.get(i)); reasonLabel.setTextColor(Ui.TEXT); }
                    else promptCustom("自定义事由", s -> {
                        // A custom reason is saved to the database before it is shown, so it is
                        // offered in later reason pickers.
                        db.addGiftReason(s); reasonLabel.setText(s); reasonLabel.setTextColor(Ui.TEXT);
                    });
                }).setNegativeButton("取消", null).show();
    }

    private void pickRelation() {
        final List<String> list = relations();
        List<String> shown = new ArrayList<>(list);
        shown.add("＋ 自定义关系");
        new AlertDialog.Builder(this).setTitle("选择关系")
                .setItems(shown.toArray(new CharSequence[0]), (d, i) -> {
                    if (i < list.size()) { relationLabel.setText(list.get(i)); relationLabel.setTextColor(Ui.TEXT); }
                    else promptCustom("自定义关系", s -> {
                        // As with reasons, a custom relation is stored first and then shown.
                        db.addGiftRelation(s); relationLabel.setText(s); relationLabel.setTextColor(Ui.TEXT);
                    });
                }).setNegativeButton("取消", null).show();
    }

    interface CustomCallback { void onCustom(String s); }

    /**
     * Input is trimmed, and blank input never reaches the callback, so stored custom values are
     * never empty.
     */
    private void promptCustom(String title, CustomCallback callback) {
        final EditText in = Ui.textInput(this, "", "请输入");
        new AlertDialog.Builder(this).setTitle(title).setView(in)
                .setPositiveButton("确定", (d, w) -> {
                    String s = in.getText().toString().trim();
                    if (!s.isEmpty()) callback.onCustom(s);
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Checks run in order: name, amount present, amount parses, amount above zero. For example,
     * "abc" fails to parse, "0" is rejected, and "88.5" is accepted.
     */
    private void save() {
        String name = etName.getText().toString().trim();
        String amt = etAmount.getText().toString().trim();
        if (name.isEmpty()) { Toast.makeText(this, "请填写姓名", Toast.LENGTH_SHORT).show(); return; }
        if (amt.isEmpty()) { Toast.makeText(this, "请填写金额", Toast.LENGTH_SHORT).show(); return; }
        double amount;
        try { amount = Double.parseDouble(amt); } catch (Exception e) {
            Toast.makeText(this, "金额无效", Toast.LENGTH_SHORT).show(); return; }
        if (amount <= 0) { Toast.makeText(this, "金额需大于 0", Toast.LENGTH_SHORT).show(); return; }

        // Stored zero-padded with the month plus one, which is the same pattern load() accepts.
        String dateStr = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
        String reason = reasonLabel.getText().toString().trim();
        // The placeholder text means nothing was chosen, so an empty string is stored.
        if (reason.equals("选择事由")) reason = "";
        String relation = relationLabel.getText().toString().trim();
        if (relation.equals("选择关系")) relation = "";

        String note = etNote.getText().toString().trim();
        String imgs = Db.toJson(images);

        Db.Gift g;
        if (editId > 0) {
            // Re-reads the stored record so that fields this form never sets keep their stored
            // values. If the record was deleted meanwhile, the screen closes without writing.
            g = db.getGift(editId);
            if (g == null) {
                Toast.makeText(this, "记录不存在，可能已被删除", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            g = new Db.Gift();
        }
        g.name = name;
        g.amount = amount;
        g.type = type;
        g.day = dateStr;
        g.reason = reason;
        g.relation = relation;
        g.ledgerId = ledgerId;
        g.note = note;
        g.images = imgs;

        // Queued files are deleted only after the write, so a failed validation above never
        // removes photos. saved is set first so onDestroy keeps the new files.
        if (editId > 0) db.updateGift(g); else db.addGift(g);
        saved = true;
        for (String p : pendingDelete) GiftPhoto.deleteFile(p);
        pendingDelete.clear();
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void refreshImages() {
        // Guard for a call made before the strip exists.
        if (imgBox == null) return;
        imgBox.removeAllViews();
        // Tiles are 76dp with an 8dp gap. Thumbnails are decoded with 256 as the size limit, and a
        // failed decode leaves a blank white card.
        int size = Ui.dp(this, 76), gap = Ui.dp(this, 8);
        for (final String path : images) {
            FrameLayout cell = new FrameLayout(this);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(size, size);
            clp.setMargins(0, 0, gap, 0);
            cell.setLayoutParams(clp);

            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.card(Color.WHITE, 10, this));
            Bitmap bm = GiftPhoto.decodeScaled(path, 256);
            if (bm != null) iv.setImageBitmap(bm);
            iv.setClickable(true);
            iv.setOnClickListener(v -> GiftPhoto.preview(this, path));
            cell.addView(iv);

            TextView del = new TextView(this);
            del.setText("✕"); del.setTextColor(Color.WHITE); del.setTextSize(12);
            del.setBackground(Ui.card(Ui.RED, 20, this));
            del.setPadding(Ui.dp(this, 6), Ui.dp(this, 1), Ui.dp(this, 6), Ui.dp(this, 1));
            del.setClickable(true);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
            lp.gravity = Gravity.END | Gravity.TOP;
            del.setLayoutParams(lp);
            // Removing a photo drops it from the list, queues its file for deletion on save, and
            // rebuilds the whole strip.
            del.setOnClickListener(v -> {
                images.remove(path);
                pendingDelete.add(path);
                refreshImages();
            });
            cell.addView(del);

            imgBox.addView(cell);
        }

        // The add tile is always appended last, after every photo.
        TextView add = new TextView(this);
        add.setText("＋"); add.setTextColor(Ui.BLUE); add.setTextSize(28);
        add.setGravity(Gravity.CENTER);
        add.setBackground(Ui.stroke(Color.WHITE, 10, Ui.BLUE, this));
        add.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        add.setClickable(true);
        add.setOnClickListener(v -> openChooser());
        imgBox.addView(add);
    }

    private void openChooser() {
        new AlertDialog.Builder(this).setTitle("添加图片")
                .setItems(new CharSequence[]{"📷 拍照", "🖼 从相册选择", "取消"}, (d, i) -> {
                    if (i == 0) openCamera();
                    else if (i == 1) openGallery();
                }).show();
    }

    private void openCamera() {
        try {
            // The file sits in the photo directory under a fresh name. The camera gets a content
            // URI for it under the package's ".fileprovider" authority, with grant flags that let
            // it write there.
            pendingCameraFile = new File(GiftPhoto.dir(this), GiftPhoto.newFileName());
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingCameraFile);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, REQ_CAMERA);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery() {
        Intent it = new Intent(Intent.ACTION_PICK);
        it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(it, REQ_GALLERY);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相册：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled or failed results clear the camera target so a later gallery result cannot be
        // mistaken for it.
        if (res != RESULT_OK) {
            pendingCameraFile = null;
            return;
        }
        if (req == REQ_CAMERA) {
            // A missing or zero-length file means the camera wrote nothing.
            if (pendingCameraFile != null && pendingCameraFile.exists() && pendingCameraFile.length() > 0) {
                String path = pendingCameraFile.getAbsolutePath();
                images.add(path);
                // The contains check keeps the same path from being listed twice for cleanup.
                if (!sessionAdded.contains(path)) sessionAdded.add(path);
                refreshImages();
            } else {
                Toast.makeText(this, "拍照未生成图片", Toast.LENGTH_SHORT).show();
            }
            pendingCameraFile = null;
        } else if (req == REQ_GALLERY && data != null && data.getData() != null) {
            // The picked image is copied into app storage, and a null path means the copy failed.
            String path = GiftPhoto.copyFrom(this, data.getData());
            if (path != null) {
                images.add(path);
                if (!sessionAdded.contains(path)) sessionAdded.add(path);
                refreshImages();
            } else {
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 编辑会话被丢弃时清理本次新增的临时图片，避免孤儿文件 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false during a configuration change, so rotation keeps the files. Only a
        // real exit without saving deletes them.
        if (isFinishing() && !saved) {
            for (String p : sessionAdded) GiftPhoto.deleteFile(p);
            sessionAdded.clear();
        }
    }
}
