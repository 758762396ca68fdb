/*
 * Shows a bottom-sheet grid of whole-hour UTC offsets and highlights the one matching the current
 * timezone string. The constructor fills the menu items, and initListView lays them out four per
 * row. Each bind compares the item's label with currentTimezone to set the activated state.
 */
package com.obtania.forummaoyt.ecerapp;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.util.ArrayList;

public class TimezoneBottomSheetDialog extends BaseBottomSheetMenu<TimezoneBottomSheetDialog.TimezoneBean> {

    private String currentTimezone;

    public TimezoneBottomSheetDialog(Context context) {
        super(context);
        ArrayList<TimezoneBean> beanList = new ArrayList<>();
        // Covers offsets -11 through +14, which is 26 items. A negative number brings its own
        // minus sign, so i = -5 gives "UTC-5", while i = 0 gives "UTC+0".
        for (int i = -11; i < 15; i++) {
            TimezoneBean bean = new TimezoneBean();
            bean.timezoneStr = (i >= 0 ? "UTC+" : "UTC") + i;
            beanList.add(bean);
        }
        this.setMenuItem(beanList);
    }

    @Override
    protected void initListView(Context context, RecyclerView listView) {
        listView.setLayoutManager(new GridLayoutManager(context, 4));
    }

    /**
     * Rebinds the items so the highlight moves. The value must exactly equal a label such as
     * "UTC+8", otherwise no item is activated, and null activates none.
     */
    public void setCurrentTimezone(String currentTimezone) {
        this.currentTimezone = currentTimezone;
        notifyDataSetChanged();
    }

    @Override
    protected void onBindMenuItemData(ViewHolder holder, int position, TimezoneBean timezoneBean) {
        TextView textView = holder.getTextView(R.id.timezone_str);
        textView.setText(timezoneBean.timezoneStr);
        boolean activated = timezoneBean.timezoneStr.equals(currentTimezone);
        textView.setActivated(activated);
    }

    @Override
    protected int getMenuItemLayout(int i) {
        return R.layout.layout_ecer_app_dialog_timezone;
    }

    public static class TimezoneBean {
        public String timezoneStr = "";
        public boolean selected = false;
    }
}
