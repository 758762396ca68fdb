package com.obtania.forummaoyt.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

/**
 * Maps server JSON onto the app's beans with Gson. The bean field names are the JSON keys.
 */
public class JsonUtil {

    private static final String TAG = "JsonUtil";
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /**
     * Returns null for a null json, and also when Gson cannot map it (for example "" where the
     * bean has a number field); the failure is logged.
     */
    public static <T> T convertJsonToObj(JSONObject json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        return convertJsonToObj(json.toString(), clazz);
    }

    /**
     * Same as the JSONObject form, for JSON text.
     */
    public static <T> T convertJsonToObj(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            UtilLog.e(TAG, clazz.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
}
