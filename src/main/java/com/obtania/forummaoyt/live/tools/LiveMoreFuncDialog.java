/*
 * Bottom-sheet menu of live-room functions laid out four per row. Binding reads each bean's icon,
 * labels and activated and enable flags, so callers change an item through update, which edits the
 * bean in place and rebinds. Clicks go to the menu item listener inherited from the base class.
 */
package com.obtania.forummaoyt.live.tools;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.io.Serializable;

public class LiveMoreFuncDialog extends BaseBottomSheetMenu<LiveMoreFuncDialog.LiveMoreFuncBean> {
    /**
     * Menu item model; only id is final, so update can change the other fields in place.
     */
    public static class LiveMoreFuncBean implements Serializable {
        public final int id;
        public int icon;
        public int text;
        public int textAct;
        public boolean activated;
        public boolean enable;

        /**
         * Same label for both states, starting inactive and, via the chained constructor, enabled.
         */
        public LiveMoreFuncBean(int id, @DrawableRes int icon, @StringRes int text) {
            this(id, icon, text, text, false);
        }

        public LiveMoreFuncBean(int id, @DrawableRes int icon, @StringRes int text, @StringRes int textAct, boolean activated) {
            this(id, icon, text, textAct, activated, true);
        }

        public LiveMoreFuncBean(int id, @DrawableRes int icon, @StringRes int text, @StringRes int textAct, boolean activated, boolean enable) {
            this.id = id;
            this.icon = icon;
            this.text = text;
            this.textAct = textAct;
            this.activated = activated;
            this.enable = enable;
        }
    }

    public LiveMoreFuncDialog(@NonNull Context context) {
        this(context, 0);
    }

    public LiveMoreFuncDialog(@NonNull Context context, int theme) {
        super(context, theme);
        setTitle(R.string.live_btn_more);
        configView(true, false, false);
        // Hides the divider under the title once the base constructor has built the sheet.
        findViewById(R.id.divider_below_title).setVisibility(View.GONE);
    }

    @Override
    protected void initListView(Context context, RecyclerView listView) {
        listView.setLayoutManager(new GridLayoutManager(context, 4));
    }

    @Override
    protected int getMenuItemLayout(int viewType) {
        return R.layout.layout_dialog_live_more_func;
    }

    @Override
    protected void onBindMenuItemData(ViewHolder holder, int position, LiveMoreFuncBean item) {
        TextView text = holder.getTextView(R.id.text);
        // textAct when activated, text otherwise; with the three-argument constructor both are
        // equal, so the label stays fixed.
        text.setText(item.activated ? item.textAct : item.text);
        text.setEnabled(item.enable);

        ImageView icon = holder.getImageView(R.id.icon);
        icon.setImageResource(item.icon);
        icon.setActivated(item.activated);
        icon.setEnabled(item.enable);
        
        // The root cell's enabled state follows the same flag as its icon and label.
        holder.getRootView().setEnabled(item.enable);
    }

    @Override
    protected void onItemClicked(int position, LiveMoreFuncBean item, ViewHolder vh) {
        // Passes position and bean on only if a listener is set; otherwise the click is dropped.
        if (null != mOnMenuItemClickListener) {
            mOnMenuItemClickListener.onMenuItemClick(position, item);
        }
    }

    /**
     * Positions outside 0 to size minus one, e.g. -1 or size, are ignored; otherwise both flags
     * change and the whole list is refreshed.
     */
    public void update(int position, boolean activated, boolean enable) {
        if (position >= 0 && position < getData().size()) {
            LiveMoreFuncBean bean = getData().get(position);
            bean.activated = activated;
            bean.enable = enable;
            notifyDataSetChanged();
        }
    }
}
