/*
 * Manages the photos attached to one debt: it loads the debt named by the "id" extra, shows each
 * stored image path as a cropped card with a delete button, and adds images from the camera or the
 * gallery. The in-memory images list is the working copy. Every add or delete changes it, then
 * persist writes the whole list back into the debt as JSON and render redraws the cards below the
 * fixed header. A camera capture spans two calls: openCamera chooses the target file, and
 * onActivityResult keeps it only if data was written, with onSaveInstanceState carrying that file
 * across recreation.
 */
package com.quanelor.app;

import android.app.Activity;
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

/**
 * 借条 / 欠条照片管理页：点 ＋ 可「拍照」或「从相册选择」上传，点图片查看，点「删除」移除。
 */
public class DebtImageActivity extends AppCompatActivity {
    /**
     * These request codes let onActivityResult tell camera results from gallery results.
     */
    private static final int REQ_CAMERA = 201;
    private static final int REQ_GALLERY = 202;

    private Db db;
    private long id = -1;
    /**
     * Holds the stored path strings in display order; it starts empty, so it is never null.
     */
    private ArrayList<String> images = new ArrayList<>();
    private LinearLayout content;
    /**
     * Set just before the camera launches and cleared once its result is handled or cancelled.
     */
    private File pendingCameraFile;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        id = getIntent().getLongExtra("id", -1);
        Db.Debt d = db.getDebt(id);
        // A missing or unknown id (default -1) ends the screen before any views are built.
        if (d == null) {
            Toast.makeText(this, "记录不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Copied into a mutable list so photos can be added and removed locally before being
        // written back.
        images = new ArrayList<>(Db.parseImages(d.images));
        // The camera's target file survives a recreated screen, such as the process killed while
        // the camera is open.
        if (b != null && b.getString("pendingCameraFile") != null) pendingCameraFile = new File(b.getString("pendingCameraFile"));

        ScrollView sv = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Ui.BG);
        sv.addView(content);
        setContentView(sv);

        int p = Ui.dp(this, 16);
        LinearLayout head = Ui.row(this);
        head.setPadding(p, p, p, Ui.dp(this, 4));
        head.addView(Ui.tv(this, "📷 借条 / 欠条", 20, Ui.TEXT, Typeface.BOLD), Ui.lpw(1));
        Button add = Ui.primaryBtn(this, "＋ 添加照片");
        add.setOnClickListener(v -> openChooser());
        head.addView(add);
        content.addView(head);

        // The header is added once above; render manages only the views after it.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // content is assigned only after the debt has loaded, so the null check keeps render from
        // running without a view tree.
        if (content != null) render();
    }

    private void render() {
        // Child 0 is the header with the add button and everything after it is removed; a header
        // plus three photo cards gives four children and three removals.
        while (content.getChildCount() > 1) {
            content.removeViewAt(content.getChildCount() - 1);
        }
        if (images.isEmpty()) {
            TextView e = Ui.tv(this,
                    "还没有照片\n点右上「＋ 添加照片」上传借条或欠条", 14, Ui.GRAY, Typeface.NORMAL);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, Ui.dp(this, 48), 0, Ui.dp(this, 48));
            content.addView(e);
            return;
        }
        int pad = Ui.dp(this, 12);
        int imgH = Ui.dp(this, 140);
        for (String path : images) {
            FrameLayout holder = new FrameLayout(this);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
            hp.setMargins(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8));
            holder.setLayoutParams(hp);
            holder.setBackground(Ui.card(Color.WHITE, 12, this));

            ImageView img = new ImageView(this);
            img.setLayoutParams(new FrameLayout.LayoutParams(-1, imgH));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bm = DebtPhoto.decodeScaled(path, 720);
            // If decoding yields no bitmap the card stays empty, but tapping it still attempts the
            // preview for that path.
            if (bm != null) img.setImageBitmap(bm);
            img.setClickable(true);
            img.setOnClickListener(v -> DebtPhoto.preview(this, path));
            holder.addView(img);

            TextView del = new TextView(this);
            del.setText("✕ 删除");
            del.setTextColor(Color.WHITE);
            del.setTextSize(13);
            del.setBackground(Ui.card(Ui.RED, 20, this));
            del.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
            del.setClickable(true);
            FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(-2, -2);
            dp.gravity = Gravity.END | Gravity.TOP;
            dp.setMargins(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), 0);
            del.setLayoutParams(dp);
            del.setOnClickListener(v ->
                    new AlertDialog.Builder(this)
                            .setMessage("删除这张照片？")
                            .setPositiveButton("删除", (x, w) -> {
                                // The file is removed from disk, then the first equal path is
                                // dropped from the list, and the list is saved and redrawn.
                                DebtPhoto.deleteFile(path);
                                images.remove(path);
                                persist();
                                render();
                            })
                            .setNegativeButton("取消", null).show());
            holder.addView(del);

            content.addView(holder);
        }
    }

    private void persist() {
        // The record is re-read so only its images field changes and the other fields keep their
        // stored values; if the debt no longer exists, nothing is written.
        Db.Debt d = db.getDebt(id);
        if (d == null) return;
        d.images = Db.toJson(images);
        db.updateDebt(d);
    }

    // ===== 上传：拍照 / 相册 =====
    private void openChooser() {
        new AlertDialog.Builder(this)
                .setTitle("添加借条 / 欠条照片")
                .setItems(new CharSequence[]{"📷 拍照", "🖼 从相册选择", "取消"},
                        (d, which) -> {
                            // Index 2 ("取消") falls through both checks and simply closes the
                            // dialog.
                            if (which == 0) openCamera();
                            else if (which == 1) openGallery();
                        })
                .show();
    }

    private void openCamera() {
        try {
            // The target file is remembered before launching so the result handler knows where the
            // photo should be.
            pendingCameraFile = new File(DebtPhoto.dir(this), DebtPhoto.newFileName());
            // The camera app writes through a content URI whose authority is the package name plus
            // ".fileprovider"; if getUriForFile throws, the catch shows the error as a toast.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", pendingCameraFile);
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Grants the receiving camera app temporary read and write access to that URI.
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cam, REQ_CAMERA);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery() {
        Intent ga = new Intent(Intent.ACTION_PICK);
        ga.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            // Starting the picker throws when no app handles ACTION_PICK for images, and that is
            // reported as a toast instead of crashing.
            startActivityForResult(ga, REQ_GALLERY);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相册：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saved as an absolute path and restored in onCreate, so a capture still resolves if the
        // screen is recreated while the camera is open.
        if (pendingCameraFile != null) out.putString("pendingCameraFile", pendingCameraFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A non-OK result of either kind clears the pending camera file and changes nothing else.
        if (res != Activity.RESULT_OK) {
            pendingCameraFile = null;
            return;
        }
        if (req == REQ_CAMERA) {
            // A success result alone is not trusted: the path is kept only if the file exists and
            // is non-empty.
            if (pendingCameraFile != null && pendingCameraFile.exists()
                    && pendingCameraFile.length() > 0) {
                images.add(pendingCameraFile.getAbsolutePath());
                persist();
                render();
            } else {
                Toast.makeText(this, "拍照未生成图片", Toast.LENGTH_SHORT).show();
            }
            pendingCameraFile = null;
        } else if (req == REQ_GALLERY && data != null && data.getData() != null) {
            // copyFrom turns the picked URI into a file path, or null on failure, and only that
            // returned path is stored.
            String path = DebtPhoto.copyFrom(this, data.getData());
            if (path != null) {
                images.add(path);
                persist();
                render();
            } else {
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
