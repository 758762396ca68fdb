package com.obtania.forummaoyt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Key/value cache on disk, one file per key in the app's cache directory ("ACache" under
 * Context.getCacheDir()). Values survive restarts until removed, cleared, or wiped by the system
 * when it frees cache space. Text values (String, JSONObject, JSONArray) are stored as UTF-8;
 * Serializable values as Java serialization; Bitmaps as PNG. Each getter reads the file in its
 * own format and returns null when the key is absent or the stored value is not of that kind.
 */
public class ACache {

    private static final String TAG = "ACache";
    private static final String DIR_NAME = "ACache";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Map<String, ACache> INSTANCES = new HashMap<String, ACache>();

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    /**
     * One shared instance per cache directory.
     */
    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), DIR_NAME);
        synchronized (INSTANCES) {
            ACache cache = INSTANCES.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                INSTANCES.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        write(key, value.getBytes(UTF_8));
    }

    public String getAsString(String key) {
        byte[] data = read(key);
        return data == null ? null : new String(data, UTF_8);
    }

    /**
     * Stored as its JSON text, so getAsString returns that text. A null value removes the key.
     */
    public void put(String key, JSONObject value) {
        put(key, value == null ? null : value.toString());
    }

    public JSONObject getAsJSONObject(String key) {
        String json = getAsString(key);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stored as its JSON text. A null value removes the key.
     */
    public void put(String key, JSONArray value) {
        put(key, value == null ? null : value.toString());
    }

    public JSONArray getAsJSONArray(String key) {
        String json = getAsString(key);
        if (json == null) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- objects

    /**
     * Stored with Java serialization, so read it back with getAsObject, not getAsString. A null
     * value removes the key; a value that cannot be serialized is logged and not stored.
     */
    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.flush();
        } catch (IOException e) {
            UtilLog.e(TAG, "put " + key + ": " + e);
            return;
        } finally {
            closeQuietly(out);
        }
        write(key, bytes.toByteArray());
    }

    /**
     * Null when absent, not serialized data, or written by an incompatible version of its class.
     */
    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * Stored as PNG. A null value removes the key.
     */
    public void put(String key, Bitmap value) {
        if (value == null) {
            remove(key);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        value.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        write(key, bytes.toByteArray());
    }

    public Bitmap getAsBitmap(String key) {
        byte[] data = read(key);
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // ---------------------------------------------------------------- management

    /**
     * Returns whether a value was stored under key.
     */
    public synchronized boolean remove(String key) {
        if (key == null) {
            return false;
        }
        return fileFor(key).delete();
    }

    /**
     * Removes every key.
     */
    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * Writes to a temporary file first and renames it, so a reader never sees half a value.
     */
    private synchronized void write(String key, byte[] data) {
        if (key == null) {
            return;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            UtilLog.e(TAG, "cannot create " + dir);
            return;
        }
        File target = fileFor(key);
        File temp = new File(dir, target.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            UtilLog.e(TAG, "write " + key + ": " + e);
            closeQuietly(out);
            temp.delete();
            return;
        }
        closeQuietly(out);
        if (!temp.renameTo(target)) {
            target.delete();
            if (!temp.renameTo(target)) {
                UtilLog.e(TAG, "rename failed for " + key);
                temp.delete();
            }
        }
    }

    private synchronized byte[] read(String key) {
        if (key == null) {
            return null;
        }
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            UtilLog.e(TAG, "read " + key + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Keys may hold any character (user names, URLs), so the file name is the MD5 of the key.
     */
    private File fileFor(String key) {
        return new File(dir, md5(key));
    }

    private static String md5(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            return String.valueOf(key.hashCode());
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
