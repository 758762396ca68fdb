/*
 * Builds the picture folders shown by the album adapter. getImagesBucketList decides whether to
 * rebuild; buildImagesBucketList first loads a thumbnail map through getThumbnails, then walks the
 * picture rows and files each one into bucketsById by bucket id. The map and the built flag are
 * the shared state, changed only from the synchronized getImagesBucketList. Callers get a new list
 * holding the same ImageBucket objects, so edits to a bucket or item stay visible until a rebuild
 * replaces them.
 */
package com.bradanex.protobuf.ui.adapter.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bradanex.protobuf.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc 读取系统相册：按目录（bucket）分组的图片列表
 * Pictures come from MediaStore, newest first, grouped by their folder; folders keep the order in
 * which their newest picture appears. Files that no longer exist are skipped. The result is kept
 * and given again until a refresh is asked for. Reading needs the storage permission; without it
 * the list is empty.
 */
public class AlbumHelper {

    private static Logger logger = Logger.getLogger(AlbumHelper.class);

    private static AlbumHelper instance;

    private final ContentResolver contentResolver;
    /**
     * Keyed by bucket id; LinkedHashMap keeps the order of first insertion, which is how the
     * newest-first rows decide folder order.
     */
    private final Map<String, ImageBucket> bucketsById = new LinkedHashMap<>();
    /**
     * Set only when reading ends without a RuntimeException, so a failed first read is tried again
     * on the next call even with refresh false.
     */
    private boolean hasBuildImagesBucketList = false;

    public AlbumHelper(Context context) {
        // Prefers the application context's resolver, falling back to the given context when
        // getApplicationContext returns null.
        this.contentResolver = context.getApplicationContext() != null
                ? context.getApplicationContext().getContentResolver() : context.getContentResolver();
    }

    /**
     * Only the first call's context is used; later calls get the existing helper whatever context
     * they pass.
     */
    public static synchronized AlbumHelper getHelper(Context context) {
        if (instance == null) {
            instance = new AlbumHelper(context);
        }
        return instance;
    }

    /**
     * The folders with their pictures. With refresh false a list built before is given again;
     * with true (or the first time) MediaStore is read anew.
     */
    public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || !hasBuildImagesBucketList) {
            buildImagesBucketList();
        }
        // A new list each time, so callers may reorder or trim it without touching the cache.
        return new ArrayList<>(bucketsById.values());
    }

    private void buildImagesBucketList() {
        // Cleared before querying, so a failed refresh returns an empty list, and an exception
        // midway keeps only the buckets gathered so far.
        bucketsById.clear();
        // Read first so each picture row can find its thumbnail by id in the same pass.
        Map<String, String> thumbnails = getThumbnails();
        String[] columns = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // The DATE_MODIFIED DESC order also makes each bucket's image list newest first.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        continue;
                    }
                    String id = cursor.getString(idIndex);
                    String bucketId = cursor.getString(bucketIdIndex);
                    String bucketName = cursor.getString(bucketNameIndex);
                    // Rows with a null bucket id all go into one shared bucket instead of a null
                    // key.
                    if (bucketId == null) {
                        bucketId = "";
                    }
                    ImageBucket bucket = bucketsById.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        // The name comes from the folder's first, newest row; later rows of the
                        // same id do not change it.
                        bucket.setBucketName(bucketName);
                        bucketsById.put(bucketId, bucket);
                    }
                    // thumbnails.get(id) is null when no existing thumbnail file was found for
                    // that id.
                    bucket.getImageList().add(new ImageItem(id, thumbnails.get(id), path));
                    // Set from the list size after every add, keeping count equal to the list
                    // length.
                    bucket.setCount(bucket.getImageList().size());
                }
            }
            // Also reached when the query returns a null cursor, which then counts as built with
            // no folders.
            hasBuildImagesBucketList = true;
        } catch (RuntimeException e) {
            // SecurityException without the storage permission, or a broken provider
            logger.e("album#build bucket list failed: %s", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * image id -> thumbnail file path, for thumbnails the system has made.
     */
    private Map<String, String> getThumbnails() {
        Map<String, String> thumbnails = new HashMap<>();
        String[] columns = new String[]{
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = null;
        try {
            // No selection or order: every thumbnail row is read, and if several share an image id
            // the last one read wins.
            cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns,
                    null, null, null);
            if (cursor != null) {
                int imageIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    // A thumbnail row whose file is gone leaves its picture with a null thumbnail
                    // path.
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        thumbnails.put(cursor.getString(imageIdIndex), path);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Only logged: the pictures are still listed, without thumbnails or with those read
            // before the failure.
            logger.e("album#read thumbnails failed: %s", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnails;
    }
}
