/*
 * Static helpers for photo files in an app-owned "gift" directory: naming new files, copying
 * picked images in, deleting them, and decoding them at reduced size with EXIF rotation applied.
 * The activity stores the absolute paths these helpers return and later passes them back to
 * decodeScaled, preview and deleteFile. copyFrom and decodeScaled report failure by returning
 * null, and deleteFile ignores errors, so none of them throws to the caller.
 */
package com.quanelor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;

/** 礼金记录照片的文件管理：拷到本地存储并显示。 */
public class GiftPhoto {

    /** 礼金照片存放目录（App 私有外部存储），自动创建。 */
    public static java.io.File dir(Context ctx) {
        // Uses app-specific external storage, and falls back to internal storage when
        // getExternalFilesDir returns null, such as when external storage is unavailable.
        java.io.File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        java.io.File d = new java.io.File(base, "gift");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 生成一个新的照片文件名（带时间戳，避免重名）。 */
    public static String newFileName() {
        // Produces names like gift_<millis>_<n>.jpg, where n runs from 1000 to 9999 (random value
        // 0–8999 plus 1000), so two names made in the same millisecond still differ unless n
        // repeats.
        return "gift_" + System.currentTimeMillis() + "_" + ((int) (Math.random() * 9000) + 1000) + ".jpg";
    }

    /** 把 content:// 图片拷到 App 私有目录，返回绝对路径（失败返回 null）。 */
    public static String copyFrom(Context ctx, Uri uri) {
        java.io.File out = null;
        try {
            out = new java.io.File(dir(ctx), newFileName());
            // Both streams are closed when the block ends, whether the copy finishes or throws.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                byte[] buf = new byte[8192]; int r;
                while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
            }
            // An empty copy counts as a failure, like an exception, and falls through to the
            // cleanup below.
            if (out.length() > 0) return out.getAbsolutePath();
        } catch (Exception ignore) {}
        // A failed copy leaves no empty or partial file behind.
        if (out != null) out.delete();
        return null;
    }

    /** 删除照片文件。 */
    public static void deleteFile(String path) {
        if (path == null || path.isEmpty()) return;
        try { new java.io.File(path).delete(); } catch (Exception ignore) {}
    }

    /** 解码并按最长边缩小（避免大图 OOM），同时读取 EXIF 自动转正。 */
    public static Bitmap decodeScaled(String path, int maxSide) {
        try {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // The first pass reads only the dimensions into o and allocates no pixels.
            o.inJustDecodeBounds = true; android.graphics.BitmapFactory.decodeFile(path, o);
            int longest = Math.max(o.outWidth, o.outHeight);
            int ss = 1;
            // longest > 0 covers a file whose bounds can't be read, so ss stays 1. Example with
            // maxSide 720 and a 4000x3000 photo: ss = ceil(4000/720) = 6, which the decoder may
            // round down to a power of two, giving 4 and a 1000x750 bitmap.
            if (longest > maxSide && longest > 0) ss = (int) Math.ceil((double) longest / maxSide);
            o.inJustDecodeBounds = false; o.inSampleSize = ss;
            Bitmap bm = android.graphics.BitmapFactory.decodeFile(path, o);
            if (bm == null) return null;
            // 按 EXIF 方向转正
            try {
                // Only the three pure rotations change the bitmap. Mirrored orientations and a
                // missing tag leave it as decoded, and an EXIF read error is caught so the
                // unrotated bitmap is still returned.
                int orient = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rot = 0;
                switch (orient) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rot = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rot = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rot = 270; break;
                }
                if (rot != 0) {
                    android.graphics.Matrix mat = new android.graphics.Matrix(); mat.postRotate(rot);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
                }
            } catch (Exception ignore) {}
            return bm;
        } catch (Exception e) { return null; }
    }

    /** 弹窗预览一张照片（放大查看）。 */
    public static void preview(Context ctx, String path) {
        // The preview decodes at up to 1280 on the longest side, larger than the 720 used for list
        // thumbnails; a file that can't be decoded shows no dialog.
        Bitmap bm = decodeScaled(path, 1280);
        if (bm == null) return;
        ImageView iv = new ImageView(ctx);
        iv.setImageBitmap(bm); iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = Ui.dp(ctx, 16); iv.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(ctx).setView(iv).setPositiveButton("关闭", null).show();
    }
}
