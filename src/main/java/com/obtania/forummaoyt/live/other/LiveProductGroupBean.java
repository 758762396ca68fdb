/*
 * Turns a product-group selection into a JSON string and parses such a list back from JSON. Each
 * group bean also carries paging state for its product list, which starts at page 1 with more rows
 * assumed.
 */
package com.obtania.forummaoyt.live.other;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveProductGroupBean implements Serializable {
    public int group_id;
    /**
     * Gson fills groupName from the JSON key "group_name_en".
     */
    @SerializedName("group_name_en")
    public String groupName;
    public int selectCount;
    public final List<LiveProductBean> productList = new ArrayList<>();
    public boolean hasMore = true;
    public int pageNum = 1;

    /**
     * Writes only ids. For example, group 5 holding products 7 and 9 gives
     * [{"group_id":5,"productList":[{"group_id":5,"id":7},{"group_id":5,"id":9}]}]. Each product's
     * group_id is copied from its enclosing group. A null or empty list gives "", not "[]".
     */
    public static String convertSelectProduct2String(List<LiveProductGroupBean> list) {
        if (list == null || list.size() <= 0) {
            return "";
        }
        JSONArray groupArray = new JSONArray();
        try {
            for (LiveProductGroupBean groupBean : list) {
                JSONObject groupJson = new JSONObject();
                groupJson.put("group_id", groupBean.group_id);
                JSONArray productArray = new JSONArray();
                for (LiveProductBean productBean : groupBean.productList) {
                    JSONObject productJson = new JSONObject();
                    productJson.put("group_id", groupBean.group_id);
                    productJson.put("id", productBean.id);
                    productArray.put(productJson);
                }
                groupJson.put("productList", productArray);
                groupArray.put(groupJson);
            }
        } catch (Exception e) {
            // A failure partway through is only logged, and the groups built so far are still
            // returned.
            e.printStackTrace();
        }
        return groupArray.toString();
    }

    /**
     * Returns null both for null or empty input and for any parse failure, so callers must check
     * for null.
     */
    public static List<LiveProductGroupBean> convert(String str) {
        if (str == null || str.length() <= 0) {
            return null;
        }
        try {
            return new Gson().fromJson(str, new TypeToken<List<LiveProductGroupBean>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
