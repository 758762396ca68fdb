/*
 * Turns a JSON search response into a list of product result beans and compares those beans by
 * product id. The static convert method walks data.product and copies company fields, attributes
 * and up to two promotion words into each bean. It also stamps every bean with the search_info
 * total. The remaining fields are not set by convert and keep their defaults.
 */
package com.obtania.forummaoyt.ecerapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultBean implements Serializable {

    public String companyIcon;
    public String companyName;
    public String corpName;
    public int productId;
    public int companyId;
    public String keyword0;
    public String keyword1;
    public String productName;
    public String companySite;
    public String price;
    public String deliveryTime;
    public String moq;

    public int type = 0;

    public boolean add2Cart = false;
    public long addTime = 0;

    public long timestamp;
    public int total;

    public boolean selected = false;

    /**
     * Returns an empty list when parsing fails before the first product, and a failure midway
     * keeps the beans already added. A missing data, search_info, value_object, company_info or
     * attrs object comes back null from the opt call, so the next call on it throws and ends the
     * loop through the catch below.
     */
    public static List<SearchResultBean> convert(String result) {
        List<SearchResultBean> productList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject dataObject = jsonObject.optJSONObject("data");

            JSONObject searchObject = dataObject.optJSONObject("search_info");
            // Read once and copied onto every bean, so each item carries the overall hit count
            // rather than a per-item value; it is 0 when the key is absent.
            int total = searchObject.optInt("total", 0);

            JSONArray productArray = dataObject.optJSONArray("product");
            for (int i = 0; i < productArray.length(); i++) {
                JSONObject productObject = productArray.optJSONObject(i);
                SearchResultBean bean = new SearchResultBean();
                bean.total = total;

                bean.companyIcon = EcerAppRequestTools.validImageUrl(productObject.optString("topic", ""));
                bean.productName = productObject.optString("name", "");

                JSONObject valueObject = productObject.optJSONObject("value_object");
                JSONObject companyObject = valueObject.optJSONObject("company_info");
                bean.companyName = companyObject.optString("cname", "");
                bean.corpName = companyObject.optString("corpname", "");
                bean.companyId = companyObject.optInt("cid", 0);
                // The product id is taken from the pid key of company_info, not from the product
                // object itself.
                bean.productId = companyObject.optInt("pid", 0);

                JSONObject attrsObject = valueObject.optJSONObject("attrs");
                bean.price = attrsObject.optString("Price", "");
                bean.deliveryTime = attrsObject.optString("Delivery Time", "");
                bean.moq = attrsObject.optString("MOQ", "");

                JSONArray wordArray = valueObject.optJSONArray("promotion_words");
                if (null != wordArray && wordArray.length() > 0) {
                    for (int j = 0; j < wordArray.length(); j++) {
                        // Only the first two promotion words are kept: index 0 goes to keyword0
                        // and index 1 to keyword1, so a third word is ignored, and with no array
                        // both stay null.
                        if (j >= 2) {
                            break;
                        }
                        JSONObject wordObject = wordArray.optJSONObject(j);
                        if (j == 0) {
                            bean.keyword0 = wordObject.optString("value", "");
                        } else if (1 == j) {
                            bean.keyword1 = wordObject.optString("value", "");
                        }
                    }
                }

                productList.add(bean);
            }
        } catch (Exception exception) {
            // The exception is printed and swallowed, so callers get whatever list was built and
            // cannot tell a partial parse from a short result.
            exception.printStackTrace();
        }
        return productList;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;

        if (this == obj)
            return true;

        if (!(obj instanceof SearchResultBean))
            return false;

        SearchResultBean other = (SearchResultBean) obj;
        // Identity is the product id alone, so two beans with different names but the same id are
        // equal, and beans that all kept id 0 collapse into one in a set.
        return this.productId == other.productId;
    }

    @Override
    public int hashCode() {
        // Hashes on productId only, which keeps it consistent with equals.
        return productId;
    }
}
