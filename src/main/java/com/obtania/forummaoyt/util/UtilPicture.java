package com.obtania.forummaoyt.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Picture picking for the upload screens: choose from the album or take a photo, optionally crop,
 * then shrink and encode for a multipart upload.
 * Result flow: pictrueSelect answers with REQUEST_SELECT (0). The result intent carries the album
 * picture's URI; for a photo the intent (or its data) is empty and the picture is at imageUri.
 */
public class UtilPicture {

    /** Request code of pictrueSelect. */
    public static final int REQUEST_SELECT = 0;
    /** Request code of pictrueCrop (same value as ParentActivity.CROP). */
    public static final int REQUEST_CROP = 0x09;
    /** Side in px of a cropped picture. */
    public static final int CROP_SIZE = 120;

    /**
     * Where the camera writes the last photo asked for by pictrueSelect. Shared by all screens.
     */
    public static Uri imageUri;

    /**
     * Opens a chooser between the album and the camera, for result REQUEST_SELECT. A new empty
     * media store entry is made as the camera's target and kept in imageUri.
     */
    public static void pictrueSelect(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");

        Intent chooser = Intent.createChooser(pick, "选择图片");
        try {
            imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new ContentValues());
        } catch (Exception e) {
            // No storage permission or no external storage: album only.
            imageUri = null;
        }
        if (imageUri != null) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        }
        activity.startActivityForResult(chooser, REQUEST_SELECT);
    }

    /**
     * Starts the system crop (1:1, CROP_SIZE px square, PNG) for result REQUEST_CROP on the
     * picture of a REQUEST_SELECT result: data's URI, or imageUri when data carries none. Returns
     * the URI of the file the crop writes to, or null when there is no picture to crop.
     */
    public static Uri pictrueCrop(Activity activity, Intent data) {
        Uri source = data != null && data.getData() != null ? data.getData() : imageUri;
        if (source == null) {
            return null;
        }
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        Uri cropUri = Uri.fromFile(new File(dir, System.currentTimeMillis() + "crop.png"));

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (Exception e) {
            // No crop activity on this device (or a file URI it refuses).
            e.printStackTrace();
            return null;
        }
        return cropUri;
    }

    /**
     * Same shrinking as ImageUtil.comp. Null gives null.
     */
    public static Bitmap comp(Bitmap image) {
        return ImageUtil.comp(image);
    }

    /**
     * PNG bytes of bm, as the upload requests send them ("image/png"). Null gives an empty array.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        if (bm == null) {
            return new byte[0];
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
