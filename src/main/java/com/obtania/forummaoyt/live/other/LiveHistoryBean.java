/*
 * Holds one broadcast-history row with its display text already formatted, plus the recording
 * details needed to reuse it. viewType 0 marks a data row, and other values mark list trailers.
 * create copies the recording fields into the smaller RecordHistoryBean that LiveHistoryActivity
 * returns inside LiveCycleRecordInfo.
 */
package com.obtania.forummaoyt.live.other;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.io.Serializable;
import java.util.List;

public class LiveHistoryBean implements Serializable {
    public final int viewType;
    /**
     * -1 means not set, 0 means live and 1 means recorded. These are the values the history screen
     * sends as its tab type.
     */
    public int typeInt = -1;
    public CharSequence timestamp;
    public CharSequence title;
    public String titleString;
    public CharSequence duration;

    public CharSequence type;
    public CharSequence user;

    public CharSequence introduceCount;
    public List<LiveProductGroupBean> introduceProducts = null;
    public CharSequence watchCount;
    public CharSequence likeCount;
    public boolean isSelected = false;

    public String recordDuration;
    public int recordDurationLong = 0;

    public String recordFileUrl;
    public String recordFileId;
    public String recordCoverUrl;
    public String userOri = "";
    public String recordDurationOri = "";
    public boolean isLandscape;
    public String recordDurationWithTag = "";
    public boolean hide = false;

    public LiveHistoryBean(int viewType) {
        this.viewType = viewType;
    }

    public boolean hasRecord() {
        return null != recordFileUrl && recordFileUrl.length() > 0;
    }

    public boolean isTypeLive() {
        return 0 == typeInt;
    }

    public boolean isTypeRecord() {
        return 1 == typeInt;
    }

    /**
     * Colours only text1 grey (0xFF727272) and appends text2 uncoloured; a null text2 counts as
     * empty. text1 must not be null, because its length sets the span end.
     */
    public static CharSequence decoration(String text1, String text2) {
        SpannableString span = new SpannableString(text1 + (text2 == null ? "" : text2));
        span.setSpan(new ForegroundColorSpan(0xFF727272), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Sums productList sizes across all groups. Example: groups of 3 and 2 products give 5. A null
     * or empty list gives 0.
     */
    public int getSelectProductCount() {
        int productCount = 0;
        if (introduceProducts != null && introduceProducts.size() > 0) {
            for (LiveProductGroupBean groupBean : introduceProducts) {
                productCount += groupBean.productList.size();
            }
        }
        return productCount;
    }

    /**
     * 转为录播相关内容
     */
    public static LiveHistoryBean.RecordHistoryBean create(LiveHistoryBean item) {
        // introduceCount must be non-null because toString is called on it. introduceProducts is
        // assigned as the same list reference.
        LiveHistoryBean.RecordHistoryBean bean = new LiveHistoryBean.RecordHistoryBean();
        bean.title = item.titleString;
        bean.recordFileUrl = item.recordFileUrl;
        bean.recordFileId = item.recordFileId;
        bean.introduceCount = item.introduceCount.toString();
        bean.introduceProducts = item.introduceProducts;
        bean.recordCoverUrl = item.recordCoverUrl;
        bean.isLandscape = item.isLandscape;
        return bean;
    }

    /**
     * Serializable so it can travel in Intent extras inside LiveCycleRecordInfo.
     */
    public static class RecordHistoryBean implements Serializable {
        public String title;
        public String recordFileUrl;
        public String recordFileId;
        public String introduceCount;
        public List<LiveProductGroupBean> introduceProducts;
        public String recordCoverUrl;
        public boolean isLandscape;
    }

}
