/*
 * Form screen that creates a new debt record or edits an existing one, chosen by the long "id"
 * extra, where a value greater than 0 means edit. onCreate builds the form, then either loadEdit
 * fills it from Db or the empty photo strip is drawn; save validates, writes through Db and
 * finishes. Photos are file paths kept in images, while sessionAdded tracks files created on this
 * visit and pendingDelete tracks files removed. Removed files are deleted only after a successful
 * save, and new files are deleted if the screen finishes unsaved. These lists and the camera
 * target file survive recreation via onSaveInstanceState.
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
import java.util.Locale;

public class AddDebtActivity extends AppCompatActivity {
    /**
     * editId stays -1 for a new record; type holds "receivable" or "payable" and starts as
     * receivable.
     */
    private Db db; private long editId = -1; private String type = "receivable";
    private EditText etParty, etAmount, etNote, etDue;
    private Button btnRec, btnPay;
    /**
     * month uses Calendar's zero-based numbering, so month + 1 is applied whenever the date is
     * shown or stored.
     */
    private int year, month, day; private TextView dateLabel;
    private ArrayList<String> images = new ArrayList<>(); private LinearLayout imgBox;

    private static final int REQ_CAMERA = 101, REQ_GALLERY = 102;
    /**
     * File the camera app is asked to write into; it is set before launching the camera and
     * cleared once a result arrives.
     */
    private File pendingCameraFile;
    /**
     * Paths of photos added during this visit; onDestroy deletes them if the screen finishes
     * without saving.
     */
    private final ArrayList<String> sessionAdded = new ArrayList<>();
    /**
     * Paths removed from the form. Their files are deleted only after save succeeds, so cancelling
     * an edit keeps photos the stored record still references.
     */
    private final ArrayList<String> pendingDelete = new ArrayList<>();
    /**
     * Set by save so that onDestroy keeps the newly added files.
     */
    private boolean saved = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        editId = getIntent().getLongExtra("id", -1);
        // The occurrence date defaults to today until loadEdit or the date picker changes it.
        Calendar c = Calendar.getInstance(); year = c.get(Calendar.YEAR); month = c.get(Calendar.MONTH); day = c.get(Calendar.DAY_OF_MONTH);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG);
        ScrollView sv = new ScrollView(this); LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        sv.addView(form); root.addView(sv); setContentView(root);
        int p = Ui.dp(this, 16);
        LinearLayout head = Ui.row(this); head.setPadding(p, p, p, Ui.dp(this, 8));
        head.addView(Ui.tv(this, editId > 0 ? "编辑债务" : "新增债务", 22, Ui.TEXT, Typeface.BOLD), Ui.lpw(1f));
        form.addView(head);

        LinearLayout tr = new LinearLayout(this); tr.setOrientation(LinearLayout.HORIZONTAL); tr.setPadding(p, 0, p, Ui.dp(this, 8));
        btnRec = Ui.outlineBtn(this, "💰 应收（别人欠我）"); btnPay = Ui.outlineBtn(this, "💳 应付（我欠别人）");
        LinearLayout.LayoutParams lp1 = Ui.lpw(1f); lp1.setMargins(0, 0, Ui.dp(this, 6), 0); btnRec.setLayoutParams(lp1);
        LinearLayout.LayoutParams lp2 = Ui.lpw(1f); lp2.setMargins(Ui.dp(this, 6), 0, 0, 0); btnPay.setLayoutParams(lp2);
        btnRec.setOnClickListener(v -> setType("receivable")); btnPay.setOnClickListener(v -> setType("payable"));
        tr.addView(btnRec); tr.addView(btnPay); form.addView(tr);

        form.addView(label("对方（姓名 / 公司 / 机构）")); etParty = Ui.textInput(this, "", "如：张三 / 某公司"); form.addView(field(etParty));
        form.addView(label("金额（¥）")); etAmount = Ui.input(this, ""); etAmount.setHint("0.00"); form.addView(field(etAmount));
        form.addView(label("事由 / 备注")); etNote = Ui.textInput(this, "", "如：借出周转 / 买房借款"); form.addView(field(etNote));

        form.addView(label("发生日期"));
        dateLabel = Ui.tv(this, fmtDate(), 16, Ui.TEXT, Typeface.BOLD);
        dateLabel.setBackground(Ui.card(Color.WHITE, 10, this)); dateLabel.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10)); dateLabel.setClickable(true);
        dateLabel.setOnClickListener(v -> pickDate());
        { LinearLayout wrap = new LinearLayout(this); wrap.setLayoutParams(fieldLp()); wrap.addView(dateLabel, Ui.lp(-1, -2)); form.addView(wrap); }

        form.addView(label("约定期限（可选）")); etDue = Ui.textInput(this, "", "如：2026-12-31 或 三个月内"); form.addView(field(etDue));

        form.addView(label("借条 / 欠条照片（可选）"));
        imgBox = new LinearLayout(this); imgBox.setOrientation(LinearLayout.HORIZONTAL);
        imgBox.setLayoutParams(fieldLp()); form.addView(imgBox);

        Button save = Ui.primaryBtn(this, editId > 0 ? "保存修改" : "保存");
        LinearLayout.LayoutParams sl = Ui.lp(-1, Ui.dp(this, 50)); sl.setMargins(p, Ui.dp(this, 16), p, Ui.dp(this, 16));
        save.setOnClickListener(v -> save()); form.addView(save, sl);

        // Paints both toggle buttons once; loadEdit may repaint them with the stored type.
        setType(type);
        // loadEdit calls refreshImages itself after filling images, so only the new-record branch
        // needs the explicit call.
        if (editId > 0) loadEdit(); else refreshImages();
        // A recreated screen (rotation, or the process killed while the camera is open) takes
        // back its photos, the files to clean up and the camera's target file.
        if (b != null) {
            // The saved lists replace whatever loadEdit just read from the database, so unsaved
            // photo additions and removals survive rotation.
            images = b.getStringArrayList("images"); sessionAdded.addAll(b.getStringArrayList("sessionAdded")); pendingDelete.addAll(b.getStringArrayList("pendingDelete"));
            // Restoring this path lets a camera result delivered to the recreated screen still
            // find the file it should pick up.
            String cam = b.getString("pendingCameraFile"); if (cam != null) pendingCameraFile = new File(cam);
            refreshImages();
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Each list is stored under the same key that onCreate reads back.
        out.putStringArrayList("images", images); out.putStringArrayList("sessionAdded", sessionAdded); out.putStringArrayList("pendingDelete", pendingDelete);
        if (pendingCameraFile != null) out.putString("pendingCameraFile", pendingCameraFile.getAbsolutePath());
    }

    /**
     * Shared layout for form fields: full width, wrapped height, 12dp side margins and 10dp below.
     */
    private LinearLayout.LayoutParams fieldLp() { LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 10)); return lp; }
    private TextView label(String s) { TextView t = Ui.tv(this, s, 13, Ui.GRAY, Typeface.BOLD); LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.setMargins(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 2)); t.setLayoutParams(lp); return t; }
    private View field(EditText e) { LinearLayout wrap = new LinearLayout(this); wrap.setLayoutParams(fieldLp()); wrap.addView(e, Ui.lp(-1, -2)); return wrap; }

    private void setType(String t) {
        // Any value other than "receivable" styles the form as payable. The chosen button is
        // filled green for receivable or red for payable, and the other is white with blue text.
        type = t; boolean rec = "receivable".equals(t);
        btnRec.setTextColor(rec ? Color.WHITE : Ui.BLUE); btnRec.setBackground(Ui.card(rec ? Ui.GREEN : Color.WHITE, 20, this));
        btnPay.setTextColor(rec ? Ui.BLUE : Color.WHITE); btnPay.setBackground(Ui.card(rec ? Color.WHITE : Ui.RED, 20, this));
    }
    /**
     * For example, year 2025, month 0, day 5 shows as 2025年1月5日.
     */
    private String fmtDate() { return String.format(Locale.CHINA, "%d年%d月%d日", year, month + 1, day); }
    /**
     * The dialog opens on the current selection and reports a zero-based month like the field, so
     * no conversion is needed.
     */
    private void pickDate() { new DatePickerDialog(this, (dp, y, m, d) -> { year = y; month = m; day = d; dateLabel.setText(fmtDate()); }, year, month, day).show(); }

    private void loadEdit() {
        Db.Debt d = db.getDebt(editId);
        // A missing record closes the screen with a toast instead of showing an empty edit form.
        if (d == null) { Toast.makeText(this, "记录不存在", Toast.LENGTH_SHORT).show(); finish(); return; }
        type = d.type; setType(type); etParty.setText(d.party); etAmount.setText(Ui.trim(d.amount)); etNote.setText(d.note); etDue.setText(d.dueDate);
        // Only a yyyy-MM-dd start date is parsed; e.g. 2024-03-09 gives year 2024, month 2, day 9.
        // Any other text leaves today's date in place.
        if (d.startDate != null && d.startDate.matches("\\d{4}-\\d{2}-\\d{2}")) { String[] ss = d.startDate.split("-"); year = Integer.parseInt(ss[0]); month = Integer.parseInt(ss[1]) - 1; day = Integer.parseInt(ss[2]); dateLabel.setText(fmtDate()); }
        // Wrapped in a new ArrayList so this screen can add and remove entries freely.
        images = new ArrayList<>(Db.parseImages(d.images));
        refreshImages();
        // Warns that part of the debt is already repaid; save clamps repaid if the amount is
        // lowered below it.
        if (d.repaid > 0) Toast.makeText(this, "已还 " + Ui.money(d.repaid) + "（修改总额时自动处理）", Toast.LENGTH_LONG).show();
    }

    private void save() {
        String party = etParty.getText().toString().trim(), amtStr = etAmount.getText().toString().trim();
        if (party.isEmpty()) { Toast.makeText(this, "请填写对方", Toast.LENGTH_SHORT).show(); return; }
        if (amtStr.isEmpty()) { Toast.makeText(this, "请填写金额", Toast.LENGTH_SHORT).show(); return; }
        // Checks run in order: party, empty amount, parse, then positive amount. The first failing
        // check shows its toast and returns without saving or finishing.
        double amt; try { amt = Double.parseDouble(amtStr); } catch (Exception e) { Toast.makeText(this, "金额无效", Toast.LENGTH_SHORT).show(); return; }
        if (amt <= 0) { Toast.makeText(this, "金额需大于 0", Toast.LENGTH_SHORT).show(); return; }
        // The stored start date is a zero-padded yyyy-MM-dd, the same shape loadEdit parses back,
        // e.g. 2025年1月5日 becomes 2025-01-05.
        String start = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
        String due = etDue.getText().toString().trim(), note = etNote.getText().toString().trim();
        String imgJson = Db.toJson(images);
        if (editId > 0) {
            Db.Debt d = db.getDebt(editId);
            // When the record no longer exists, nothing is written in this branch.
            if (d != null) { d.type = type; d.party = party; d.amount = amt; d.note = note; d.startDate = start; d.dueDate = due; d.images = imgJson;
                // Lowering the amount below what was repaid clamps repaid to the new amount.
                // closed becomes 1 when repaid reaches the amount within 0.001, which absorbs
                // floating-point error: with amount 500, repaid 499.9995 counts as closed, but
                // 499.99 stays open.
                if (d.repaid > d.amount) d.repaid = d.amount; d.closed = d.repaid >= d.amount - 0.001 ? 1 : 0; db.updateDebt(d); }
        } else {
            // A new debt starts with nothing repaid and open.
            Db.Debt d = new Db.Debt(); d.type = type; d.party = party; d.amount = amt; d.repaid = 0; d.note = note; d.startDate = start; d.dueDate = due; d.images = imgJson; d.closed = 0; db.addDebt(d);
        }
        // saved is set before finish so onDestroy keeps this visit's new photos, which the stored
        // record now lists.
        saved = true;
        // Removed photos are deleted from disk only now that the saved record no longer lists
        // them.
        for (String p : pendingDelete) DebtPhoto.deleteFile(p);
        pendingDelete.clear();
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show(); finish();
    }

    // ===== 照片 =====

    private void refreshImages() {
        // imgBox is null until onCreate has built it. The strip is rebuilt from scratch on every
        // change.
        if (imgBox == null) return; imgBox.removeAllViews();
        int sz = Ui.dp(this, 76), gap = Ui.dp(this, 8);
        for (String fn : images) {
            FrameLayout frame = new FrameLayout(this); LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(sz, sz); flp.setMargins(0, 0, gap, 0); frame.setLayoutParams(flp);
            ImageView iv = new ImageView(this); iv.setLayoutParams(new FrameLayout.LayoutParams(sz, sz)); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackground(Ui.card(Color.WHITE, 10, this));
            // Thumbnails are decoded scaled through DebtPhoto.decodeScaled with 256; a null bitmap
            // leaves just the white card background.
            Bitmap bm = DebtPhoto.decodeScaled(fn, 256); if (bm != null) iv.setImageBitmap(bm);
            iv.setClickable(true); iv.setOnClickListener(v -> DebtPhoto.preview(this, fn)); frame.addView(iv);
            TextView del = new TextView(this); del.setText("✕"); del.setTextColor(Color.WHITE); del.setTextSize(12); del.setBackground(Ui.card(Ui.RED, 20, this)); del.setPadding(Ui.dp(this, 6), Ui.dp(this, 1), Ui.dp(this, 6), Ui.dp(this, 1));
            FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(-2, -2); dlp.gravity = Gravity.END | Gravity.TOP; del.setLayoutParams(dlp); del.setClickable(true);
            // Removing only marks the path in pendingDelete, and the file stays on disk until
            // save. On an unsaved exit, onDestroy still deletes it if it was added during this
            // visit.
            del.setOnClickListener(v -> { images.remove(fn); pendingDelete.add(fn); refreshImages(); }); frame.addView(del); imgBox.addView(frame);
        }
        // The add tile is appended after all thumbnails.
        TextView add = new TextView(this); add.setText("＋"); add.setTextColor(Ui.BLUE); add.setTextSize(28); add.setGravity(Gravity.CENTER); add.setBackground(Ui.stroke(Color.WHITE, 10, Ui.BLUE, this));
        add.setLayoutParams(new LinearLayout.LayoutParams(sz, sz)); add.setClickable(true); add.setOnClickListener(v -> openChooser()); imgBox.addView(add);
    }

    private void openChooser() {
        // Index 2, the cancel item, matches neither check and just closes the dialog.
        new AlertDialog.Builder(this).setTitle("添加借条 / 欠条照片")
            .setItems(new CharSequence[]{"📷 拍照", "🖼 从相册选择", "取消"}, (d, i) -> { if (i == 0) openCamera(); else if (i == 1) openGallery(); }).show();
    }

    private void openCamera() {
        // The target file is created in DebtPhoto.dir and remembered before launch, because the
        // camera returns no path. FileProvider gives the camera app a content Uri that it can
        // write to under the granted flags.
        try { pendingCameraFile = new File(DebtPhoto.dir(this), DebtPhoto.newFileName());
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingCameraFile);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); it.putExtra(MediaStore.EXTRA_OUTPUT, uri); it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivityForResult(it, REQ_CAMERA);
        } catch (Exception e) { Toast.makeText(this, "无法打开相机：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    private void openGallery() {
        Intent it = new Intent(Intent.ACTION_PICK); it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); try { startActivityForResult(it, REQ_GALLERY); } catch (Exception e) { Toast.makeText(this, "无法打开相册：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled or failed result from either request also drops the pending camera target.
        if (res != RESULT_OK) { pendingCameraFile = null; return; }
        if (req == REQ_CAMERA) {
            // The file must exist and be non-empty before it is accepted; the contains check keeps
            // duplicates out of sessionAdded.
            if (pendingCameraFile != null && pendingCameraFile.exists() && pendingCameraFile.length() > 0) { String f = pendingCameraFile.getAbsolutePath(); images.add(f); if (!sessionAdded.contains(f)) sessionAdded.add(f); refreshImages(); }
            else Toast.makeText(this, "拍照未生成图片", Toast.LENGTH_SHORT).show();
            pendingCameraFile = null;
        } else if (req == REQ_GALLERY) {
            // A gallery result with no Uri is ignored silently.
            if (data == null || data.getData() == null) return;
            // DebtPhoto.copyFrom copies the picked image into app storage and returns the new
            // path, or null on failure.
            String fn = DebtPhoto.copyFrom(this, data.getData()); if (fn != null) { images.add(fn); if (!sessionAdded.contains(fn)) sessionAdded.add(fn); refreshImages(); } else Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 取消/返回中断且未保存：清理本次新加未持久化的文件，避免孤立文件。 */
    @Override protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the screen is destroyed only to be recreated, such as on
        // rotation. In that case the lists carry over, so the files must stay.
        if (isFinishing() && !saved) {
            for (String f : sessionAdded) DebtPhoto.deleteFile(f);
            sessionAdded.clear();
        }
    }
}
