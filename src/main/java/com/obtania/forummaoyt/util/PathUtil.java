/*
 * Resolves a URI from a picker into a readable file path by trying, in turn, the URI's own path, a
 * documents-provider lookup, and the _data column of a content query. Any candidate path is
 * accepted only if File.canRead() succeeds; otherwise the content is copied into cacheDir/picked
 * and that copy's path is returned. getDocumentPath and getDataColumn return null rather than
 * throw, which sends control to copyToCache. The cursors and streams opened along the way are
 * closed in finally blocks.
 */
package com.obtania.forummaoyt.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a URI returned by a picker (album, file manager, documents UI) into a file path that
 * File and BitmapFactory.decodeFile can open.
 */
public class PathUtil {

    /**
     * Order of attempts: a file:// URI gives its path; a documents-provider URI of external
     * storage, downloads or media is resolved to the real file; any other content:// URI is
     * looked up in its _data column. When no readable path is found (e.g. scoped storage, cloud
     * documents), the content is copied into the app cache and that copy's path is returned.
     * Returns null only when the URI cannot be read at all.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Null input gives null at once, before any lookup or copy.
        if (context == null || uri == null) {
            return null;
        }
        String path = null;
        String scheme = uri.getScheme();
        // A URI with no scheme is read as a bare path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && DocumentsContract.isDocumentUri(context, uri)) {
                path = getDocumentPath(context, uri);
            } else {
                path = getDataColumn(context, uri, null, null);
            }
        }
        // Providers can report a path that no longer exists or that the app may not read, so a
        // path is trusted only when the file can be opened; any other scheme leaves path null and
        // falls through to the copy.
        if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String getDocumentPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String docId = DocumentsContract.getDocumentId(uri);
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:DCIM/a.jpg"
            String[] split = docId.split(":", 2);
            // Only the primary volume is mapped, e.g. "primary:DCIM/a.jpg" becomes external
            // storage plus "/DCIM/a.jpg"; other volumes return null.
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            if (docId.startsWith("raw:")) {
                // Drops the four-character "raw:" prefix and keeps the file path after it.
                return docId.substring(4);
            }
            // A document id that is not numeric makes parseLong throw; the exception is caught and
            // null is returned.
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } catch (Exception e) {
                return null;
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:1234"
            String[] split = docId.split(":", 2);
            if (split.length != 2) {
                return null;
            }
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            // For example, "image:1234" queries the images table with _id = 1234.
            return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider lacks the column.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            // Providers without a _data column throw here.
            return null;
        } finally {
            // The cursor is closed on every exit, including the early returns above.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) {
            // A timestamp name stands in when the provider reports no display name.
            name = "picked_" + System.currentTimeMillis();
        }
        File dir = new File(context.getCacheDir(), "picked");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // Slashes are replaced so that the name cannot reach into subfolders; a later pick with
        // the same name overwrites the earlier copy.
        File out = new File(dir, name.replace('/', '_'));
        InputStream in = null;
        OutputStream os = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null instead of throwing.
            if (in == null) {
                return null;
            }
            os = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or write error gives null, so the caller gets no path.
            return null;
        } finally {
            // Both streams are closed even after an exception; errors on close are ignored.
            closeQuietly(in);
            closeQuietly(os);
        }
    }

    private static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Index 0 is DISPLAY_NAME, the only column in the projection.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are swallowed so that they never replace the method's result.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
