/*
 * Parses a company-detail JSON payload into a flat bean of display strings plus banner, product
 * and certification image lists. The three lists are created before parsing, so they are never
 * null. Any exception, such as malformed JSON or a missing company, attribute or value_object
 * object, is printed and the partly filled bean is returned, keeping only the fields set before
 * the failure.
 */
package com.obtania.forummaoyt.ecerapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyBean implements Serializable {
    public List<BannerBean> bannerBeans;
    public String type;
    public String employees;
    public String yearEstablished;
    public String annualRevenue;
    public List<ImageBean> certificationList;
    public List<ImageBean> productList;
    public String companyName;
    public String desc;
    public int id;

    public static CompanyBean convert(String json) {
        CompanyBean bean = new CompanyBean();
        bean.bannerBeans = new ArrayList<>();
        bean.certificationList = new ArrayList<>();
        bean.productList = new ArrayList<>();
        try {
            JSONObject data = new JSONObject(json);
            JSONObject company = data.optJSONObject("company");
            JSONObject attribute = company.optJSONObject("attribute");
            // Appends " USD" even when annualsales is missing, which gives " USD".
            bean.annualRevenue = attribute.optString("annualsales", "") + " USD";
            // Turns caret-separated types into a comma list, for example "A^B" becomes "A, B".
            bean.type = attribute.optString("business_type", "").replaceAll("\\^", ", ");
            bean.employees = attribute.optString("employees", "");
            bean.yearEstablished = attribute.optString("establishedyear", "");
            bean.desc = company.optString("remark", "");

            // A missing header array just leaves the banner list empty.
            JSONArray imageList = company.optJSONArray("company_img_paths_header");
            if (imageList != null) {
                for (int i = 0; i < imageList.length(); i++) {
                    BannerBean b = new BannerBean();
                    b.imageUrl = EcerAppRequestTools.validImageUrl(imageList.optString(i));
                    bean.bannerBeans.add(b);
                }
            }
            JSONArray products = company.optJSONArray("company_img_paths");
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    ImageBean ib = new ImageBean();
                    ib.url = EcerAppRequestTools.validImageUrl(products.optString(i));
                    bean.productList.add(ib);
                }
            }

            JSONObject vo = company.optJSONObject("value_object");
            // A missing value_object throws a NullPointerException here, which is caught, so
            // certifications stay empty while the earlier fields survive.
            JSONArray certificationList = vo.optJSONArray("certifications");
            if (certificationList != null) {
                for (int i = 0; i < certificationList.length(); i++) {
                    // A null element throws on the next line, which ends the loop with the
                    // certifications parsed so far.
                    JSONObject object = certificationList.optJSONObject(i);
                    ImageBean ib = new ImageBean();
                    ib.url = EcerAppRequestTools.validImageUrl(object.optString("photos", ""));
                    bean.certificationList.add(ib);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }
}
