/*
 * Describes a product in a live room as parsed by Gson, with the JSON keys prod_desc, topic and
 * name mapped onto renamed fields. Two instances are equal when group_id and id match, whatever
 * their text, viewType or selected state. hashCode uses the same two fields, so hashed collections
 * and list lookups follow that rule.
 */
package com.obtania.forummaoyt.live.other;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class LiveProductBean implements Serializable {
    public int group_id;

    public int id;

    @SerializedName("prod_desc")
    public String productDesc;

    @SerializedName("topic")
    public String productIcon;

    @SerializedName("name")
    public String productName;

    public final int viewType;
    public boolean selected;

    public String getProductIcon() {
        StringBuilder url = new StringBuilder();
        url.append("https:");
        url.append(productIcon);
        return url.toString();
    }

    /**
     * A no-argument constructor that gives a plain product row with viewType 0.
     */
    public LiveProductBean() {
        this(0);
    }

    public LiveProductBean(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LiveProductBean that = (LiveProductBean) o;
        return group_id == that.group_id &&
                id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(group_id, id);
    }


}
