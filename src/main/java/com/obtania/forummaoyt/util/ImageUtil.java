package com.obtania.forummaoyt.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.obtania.forummaoyt.bean.ImageModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Picture helpers: shrinking a bitmap before it is saved or uploaded, and reading the phone's
 * album through the media store.
 */
public class ImageUtil {

    /** Longest side, in px, a compressed picture keeps. */
    public static final int MAX_SIDE = 1280;
    /** Target encoded size of a compressed picture. */
    public static final int MAX_BYTES = 300 * 1024;
    private static final int MIN_QUALITY = 30;

    /**
     * Returns a smaller copy of image: scaled so its longest side is at most MAX_SIDE, then JPEG
     * encoded at falling quality (90, 80, ... down to 30) until it fits MAX_BYTES, and decoded
     * again. The argument is not changed or recycled. Transparency is lost (JPEG). Null gives null.
     */
    public static Bitmap comp(Bitmap image) {
        if (image == null) {
            return null;
        }
        Bitmap scaled = image;
        int width = image.getWidth();
        int height = image.getHeight();
        int longest = Math.max(width, height);
        if (longest > MAX_SIDE) {
            float ratio = (float) MAX_SIDE / longest;
            scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(width * ratio)),
                    Math.max(1, Math.round(height * ratio)), true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > MAX_BYTES && quality > MIN_QUALITY) {
            quality -= 10;
            baos.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        if (scaled != image) {
            scaled.recycle();
        }
        byte[] data = baos.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
        return result != null ? result : image;
    }

    /**
     * Content URIs of the JPEG pictures of one album folder (media store bucket name, e.g.
     * "Camera" or "Maoyt"), newest first. The URIs have the form
     * content://media/external/images/media/&lt;id&gt;, the same the album screens build for "all
     * pictures", so the two lists can be compared with equals. Never null.
     */
    public static ArrayList<Uri> doImageSqlite(String bucketName, Context context) {
        ArrayList<Uri> list = new ArrayList<>();
        if (TextUtils.isEmpty(bucketName) || context == null) {
            return list;
        }
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(media,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=? AND "
                            + MediaStore.Images.ImageColumns.MIME_TYPE + "=?",
                    new String[]{bucketName, "image/jpeg"},
                    MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
            if (cursor != null) {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                while (cursor.moveToNext()) {
                    list.add(Uri.parse("content://media" + media.getPath() + "/" + cursor.getString(idColumn)));
                }
            }
        } catch (SecurityException e) {
            // No storage permission: an empty album.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Describes one album picture for the send-picture screens: name is the file name, url the
     * file path (or the URI itself when the media store gives no path), and the model starts
     * chosen. Never null.
     */
    public static ImageModel getImage(Uri uri, Context context) {
        String name = null;
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                path = cursor.getString(1);
            }
        } catch (Exception e) {
            // A URI the media store does not know (e.g. the take-photo tile) keeps the defaults.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(path)) {
            path = uri.toString();
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        }
        ImageModel model = new ImageModel();
        model.setName(name);
        model.setUrl(path);
        model.setChoose(true);
        return model;
    }
}
