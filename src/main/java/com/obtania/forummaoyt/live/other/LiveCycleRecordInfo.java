/*
 * Carries the loop count and the ordered records chosen for looped playback, serialized into an
 * intent extra. isValid, meaning records is non-null and non-empty, guards getTitle,
 * getProductList and clear. getProductList merges product groups across all records by group_id
 * and removes duplicate products within each group.
 */
package com.obtania.forummaoyt.live.other;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveCycleRecordInfo implements Serializable {

    private final int loopCount;

    public List<LiveHistoryBean.RecordHistoryBean> records;

    public LiveCycleRecordInfo(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public boolean isValid() {
        return records != null && records.size() > 0;
    }

    public String getTitle() {
        // The playlist takes its title from the first record; with no records it is "".
        return isValid() ? records.get(0).title : "";
    }

    public List<LiveProductGroupBean> getProductList() {
        final List<LiveProductGroupBean> productGroups = new ArrayList<>();

        if (isValid()) {
            final Map<Object, LiveProductGroupBean> cache = new HashMap<>();
            for (LiveHistoryBean.RecordHistoryBean history : records) {
                if (history.introduceProducts != null && history.introduceProducts.size() > 0) {
                    for (LiveProductGroupBean group : history.introduceProducts) {
                        LiveProductGroupBean productGroup = cache.get(group.group_id);
                        if (productGroup == null) {
                            // The first group seen for an id is cached as is, so products from
                            // later records with that id are added into that first record's own
                            // group list.
                            cache.put(group.group_id, group);
                        } else {
                            productGroup.productList.addAll(group.productList);
                        }
                    }
                }
            }
            final Set<LiveProductBean> newSet = new HashSet<>();
            for (LiveProductGroupBean group : cache.values()) {
                newSet.clear();
                // Duplicates are dropped by LiveProductBean equality through a HashSet, which does
                // not keep the original product order.
                newSet.addAll(group.productList);
                group.productList.clear();
                group.productList.addAll(newSet);
            }
            productGroups.addAll(cache.values());
        }
        return productGroups;
    }

    public void clear() {
        if (isValid()) {
            records.clear();
            // Nulling records makes isValid false afterwards.
            records = null;
        }
    }
}
