/*
 * Shows the photos attached to one gift record, chosen by the "id" extra, as a scrolling
 * single-column list, and lets the user add photos from the camera or gallery and delete them. The
 * in-memory images list is the working copy. Each add or confirmed delete changes it, then persist
 * writes it back as JSON into the record and render rebuilds the views below the header row. A
 * camera capture goes through pendingCameraFile: openCamera sets it before launching,
 * onSaveInstanceState carries it over, and onActivityResult reads and clears it. Copying,
 * decoding, previewing and deleting files are delegated to GiftPhoto.
 */
package com.quanelor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Button;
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

/** 礼金记录的"图片"详情页：展示/预览/追加/删除记录照片。 */
public class GiftImageActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int REQ_CAMERA = 201, REQ_GALLERY = 202;
    /**
     * id falls back to -1 when the launching intent carries no "id" extra.
     */
    private Db db; private long id = -1;
    /**
     * Paths of the record's photo files in display order; persist writes this list back to the
     * database after each change.
     */
    private ArrayList<String> images = new ArrayList<>();
    /**
     * content holds the header row as child 0 and one card per photo after it; pendingCameraFile
     * is the file handed to the camera app while its result is awaited.
     */
    private LinearLayout content; private File pendingCameraFile;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        db = new Db(this); id = getIntent().getLongExtra("id", -1);
        Db.Gift g = db.getGift(id);
        // If the record is missing, the activity closes before any view is built. This leaves
        // content null, and onResume depends on that.
        if (g == null) { Toast.makeText(this, "记录不存在", Toast.LENGTH_SHORT).show(); finish(); return; }
        // The parsed paths go into a new ArrayList, so later add and remove calls act on a list
        // this activity owns.
        images = new ArrayList<>(Db.parseImages(g.images));
        // The camera's target file survives a recreated screen, such as the process killed while
        // the camera is open.
        if (s != null && s.getString("pendingCameraFile") != null) pendingCameraFile = new File(s.getString("pendingCameraFile"));

        ScrollView sv = new ScrollView(this);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setBackgroundColor(Ui.BG);
        sv.addView(content); setContentView(sv);

        int pad = Ui.dp(this, 16);
        LinearLayout head = Ui.row(this); head.setPadding(pad, pad, pad, Ui.dp(this, 4));
        head.addView(Ui.tv(this, "📷 图片", 20, Ui.TEXT, Typeface.BOLD), Ui.lpw(1));
        Button add = Ui.primaryBtn(this, "＋ 添加照片");
        add.setOnClickListener(v -> openChooser());
        head.addView(add);
        content.addView(head);

        render();
    }

    /**
     * Re-renders each time the screen comes back to the front; the null check skips this when
     * onCreate finished early and built no views.
     */
    @Override protected void onResume() { super.onResume(); if (content != null) render(); }

    /**
     * Rebuilds the list by dropping every child of content after the header at index 0, then
     * adding either an empty-state hint or one card per path. Each card's tap and delete handlers
     * capture their own path p.
     */
    private void render() {
        while (content.getChildCount() > 1) content.removeViewAt(content.getChildCount() - 1);
        if (images.isEmpty()) {
            TextView e = Ui.tv(this, "还没有照片\n点右上「＋ 添加照片」上传", 14, Ui.GRAY, Typeface.NORMAL);
            e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            content.addView(e); return;
        }
        // Each thumbnail is full width and a fixed 140dp tall; CENTER_CROP fills that box and cuts
        // off whatever of the image overflows it.
        int pad = Ui.dp(this, 12), cellH = Ui.dp(this, 140);
        for (String p : images) {
            // 单列大图：每行 1 张。
            FrameLayout item = new FrameLayout(this);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
            cl.setMargins(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8)); item.setLayoutParams(cl);
            item.setBackground(Ui.card(Color.WHITE, 12, this));

            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new FrameLayout.LayoutParams(-1, cellH));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The thumbnail is decoded at reduced size; if decoding returns null the cell stays
            // blank but still opens the preview on tap.
            Bitmap bm = GiftPhoto.decodeScaled(p, 720); if (bm != null) iv.setImageBitmap(bm);
            iv.setClickable(true);
            iv.setOnClickListener(v -> GiftPhoto.preview(this, p));
            item.addView(iv);

            // 右上角删除按钮（带文字，清晰可点）
            TextView del = new TextView(this); del.setText("✕ 删除"); del.setTextColor(Color.WHITE); del.setTextSize(13);
            del.setBackground(Ui.card(Ui.RED, 20, this)); del.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
            del.setClickable(true);
            FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(-2, -2);
            // Pins the delete badge to the top-right corner over the image, 8dp in from the top
            // and end.
            dl.gravity = Gravity.END | Gravity.TOP; dl.setMargins(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), 0);
            del.setLayoutParams(dl);
            // Deletion asks first. On confirm the file is removed, the first matching path is
            // dropped from images, and the list is saved and redrawn.
            del.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("删除这张照片？")
                    .setPositiveButton("删除", (d, w) -> { GiftPhoto.deleteFile(p); images.remove(p); persist(); render(); })
                    .setNegativeButton("取消", null).show());
            item.addView(del);
            content.addView(item);
        }
    }

    /**
     * Reloads the record and replaces only its images field, so its other fields are written back
     * as currently stored; if the record is gone, nothing is written.
     */
    private void persist() {
        Db.Gift g = db.getGift(id); if (g == null) return;
        g.images = Db.toJson(images); db.updateGift(g);
    }

    /** 弹出来源选择：拍照或从相册选。 */
    private void openChooser() {
        String[] items = {"📷 拍照", "🖼 从相册选择", "取消"};
        // Item index 0 opens the camera and index 1 the gallery; index 2 ("取消") matches neither
        // branch and only closes the dialog.
        new AlertDialog.Builder(this).setTitle("添加照片").setItems(items, (d, w) -> {
            if (w == 0) openCamera(); else if (w == 1) openGallery();
        }).show();
    }

    private void openCamera() {
        try {
            // Names a new file in the photo directory for the camera app to write into through the
            // content URI built below.
            pendingCameraFile = new File(GiftPhoto.dir(this), GiftPhoto.newFileName());
            // The authority must match a declared FileProvider; getUriForFile throws if it
            // doesn't, and the catch below turns that into a toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingCameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQ_CAMERA);
        } catch (Exception e) { Toast.makeText(this, "无法打开相机：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try { startActivityForResult(intent, REQ_GALLERY); }
        catch (Exception e) { Toast.makeText(this, "无法打开相册：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Only the camera path needs saving here; images is reloaded from the database in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingCameraFile != null) out.putString("pendingCameraFile", pendingCameraFile.getAbsolutePath());
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Any non-OK result, from either the camera or the gallery, discards the pending camera
        // path.
        if (res != RESULT_OK) { pendingCameraFile = null; return; }
        if (req == REQ_CAMERA) {
            // A camera result is judged by the file alone, not by data, so a missing or
            // zero-length file counts as no photo.
            if (pendingCameraFile != null && pendingCameraFile.exists() && pendingCameraFile.length() > 0) {
                images.add(pendingCameraFile.getAbsolutePath()); persist(); render();
            } else { Toast.makeText(this, "拍照未生成图片", Toast.LENGTH_SHORT).show(); }
            pendingCameraFile = null;
        } else if (req == REQ_GALLERY) {
            // A gallery pick without a URI is ignored silently. Otherwise the image is copied into
            // the app's photo directory, and the copy's path, not the URI, is what gets stored.
            if (data == null || data.getData() == null) return;
            String p = GiftPhoto.copyFrom(this, data.getData());
            if (p != null) { images.add(p); persist(); render(); }
            else Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
        }
    }
}
