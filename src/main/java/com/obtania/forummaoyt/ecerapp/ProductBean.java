/*
 * Parses the product detail reply into one object holding company facts, main product attributes,
 * a full attribute list, banner images and similar products. convert fills the object step by step
 * from the JSON string and returns whatever it has filled, even when parsing stops partway.
 */
package com.obtania.forummaoyt.ecerapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductBean implements Serializable {

    public List<BannerBean> bannerBeans;
    public List<ImageBean> similarList;
    public List<KV> fullAttrs;

    public String productName;
    public String price;
    public String brand;
    public String moq;
    public String yearEstablished;
    public String employees;
    public String companyType;
    public String deliveryTime;
    public String annualRevenue;
    public String companyIcon;
    public String corpName;

    public int id;
    public int companyId;
    public String companyName;
    public String desc;
    public String fullDesc;

    public static ProductBean convert(String source) {
        ProductBean success = new ProductBean();

        // The lists are created before parsing, so they are never null, even if the JSON fails at
        // once.
        success.bannerBeans = new ArrayList<>();
        success.similarList = new ArrayList<>();
        success.fullAttrs = new ArrayList<>();

        try {
            JSONObject js = new JSONObject(source);

            JSONObject company = js.optJSONObject("company");
            // If company or any nested object used below is absent, optJSONObject gives null, the
            // next call throws, and the catch returns the fields set so far.
            success.companyName = company.optString("name", "");
            success.companyIcon = EcerAppRequestTools.validImageUrl(company.optString("logopath", ""));
            success.corpName = company.optString("corpname", "");
            success.companyId = company.optInt("cid", 0);

            JSONObject companyAttribute = company.optJSONObject("attribute");
            // The suffix is added even when the value is missing, which gives " USD" alone.
            success.annualRevenue = companyAttribute.optString("annualsales", "") + " USD";
            success.employees = companyAttribute.optString("employees", "");
            success.yearEstablished = companyAttribute.optString("establishedyear", "");
            // Values arrive joined with ^, e.g. "Manufacturer^Exporter" becomes "Manufacturer,
            // Exporter".
            success.companyType = companyAttribute.optString("business_type", "").replaceAll("\\^", ", ");

            JSONObject product = js.optJSONObject("product");
            JSONObject productAttrs = product.optJSONObject("attrs");
            success.id = product.optInt("id", 0);
            success.price = productAttrs.optString("Price", "");
            success.moq = productAttrs.optString("MOQ", "");
            success.deliveryTime = productAttrs.optString("Delivery Time", "");
            success.brand = productAttrs.optString("Brand", "");
            success.productName = product.optString("name", "");
            success.desc = product.optString("prod_desc", "");
            success.fullDesc = product.optString("remark", "");

            // full_attrs is a JSON object stored as a string, so it is parsed a second time, and
            // each key gets a colon: {"Color":"Red"} yields the pair "Color:" and "Red".
            String mFullAttrs = product.optString("full_attrs", "");
            if (mFullAttrs != null && mFullAttrs.length() > 0) {
                JSONObject _js = new JSONObject(mFullAttrs);
                Iterator<String> keys = _js.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    success.fullAttrs.add(new KV(key + ":", _js.optString(key, "")));
                }
            }

            JSONArray banners = product.optJSONArray("product_imgs");
            if (banners != null) {
                for (int k = 0; k < banners.length(); k++) {
                    BannerBean banner = new BannerBean();
                    // Each array entry is a URL string, and protocol-relative ones are given
                    // https.
                    String url = banners.optString(k);
                    banner.imageUrl = EcerAppRequestTools.validImageUrl(url);
                    success.bannerBeans.add(banner);
                }
            }

            JSONArray productArr = js.optJSONArray("products");
            if (productArr != null) {
                for (int i = 0; i < productArr.length(); i++) {
                    ImageBean item = new ImageBean();
                    // Each entry becomes a similar product: topic is its image, name its caption,
                    // and cid and id go into ext_0 and ext_1.
                    JSONObject _product = productArr.optJSONObject(i);

                    item.url = EcerAppRequestTools.validImageUrl(_product.optString("topic", ""));

                    item.desc = _product.optString("name", "");
                    item.ext_0 = _product.optString("cid", "");
                    item.ext_1 = _product.optString("id", "");
                    success.similarList.add(item);
                }
            }

        } catch (Exception e) {
            // Errors are only logged, so callers get a partly filled bean rather than an
            // exception.
            e.printStackTrace();
        }

        return success;
    }

    /**
     * A label and value pair for the full attribute list, whose key already ends with a colon.
     */
    public static class KV implements Serializable {
        public KV(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public String value;
    }
}
