/*
 * Holds what the waiting panel needs: the viewer's role, the raw meeting JSON text, the delay-tips
 * lookup key and a list of image and link ads. createWaitAdBean fills the ad list from a JSON
 * body, choosing the English section for buyers and the Chinese section otherwise, and it always
 * returns at least one ad.
 */
package com.obtania.forummaoyt.meet.meet.ad;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaitAdBean implements Serializable {
    /**
     * Chooses both the body section read here and the language the waiting panel uses.
     */
    public final boolean isRoleBuyer;

    /**
     * Used by the panel as the key into delay_tips_array.
     */
    public String phone = null;
    public long meetStartTime = 0;
    public String meetMessage = "";

    /**
     * Overwritten by Wait2JoinAdView.setAdBean from the ad count.
     */
    public boolean unlimitedMode = true;

    public final List<AD> ads = new ArrayList<>();

    public static class AD implements Serializable {
        public String adImageUrl = "";
        public String adClickUrl = "";
    }

    public WaitAdBean(boolean isRoleBuyer) {
        this.isRoleBuyer = isRoleBuyer;
    }

    /**
     * Reads wait_ad_info, then english or chinese, then its h5 array of image and link objects.
     * Any missing level throws and is caught, keeping the ads read so far; a null third entry, for
     * example, keeps the first two.
     */
    public static WaitAdBean createWaitAdBean(String meetMsg, String body, boolean isRoleBuyer) {
        WaitAdBean bean = new WaitAdBean(isRoleBuyer);
        bean.meetMessage = meetMsg;
        try {
            JSONObject json = new JSONObject(body);
            json = json.optJSONObject("wait_ad_info").optJSONObject(isRoleBuyer ? "english" : "chinese");
            JSONArray array = json.optJSONArray("h5");
            for (int i = 0, N = array.length(); i < N; ++i) {
                json = array.optJSONObject(i);
                AD ad = new AD();
                ad.adImageUrl = json.optString("image", "");
                ad.adClickUrl = json.optString("link", "");
                bean.ads.add(ad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fallback ad keeps the list non-empty, and its about:blank link is ignored by the
        // panel's click handler.
        if (bean.ads.size() <= 0) {
            AD ad = new AD();
            ad.adImageUrl = "https://cdn.example/placeholder.png";
            ad.adClickUrl = "about:blank";
            bean.ads.add(ad);
        }
        return bean;
    }
}
