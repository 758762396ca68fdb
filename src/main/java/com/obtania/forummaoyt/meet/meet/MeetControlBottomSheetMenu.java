/*
 * Shows meeting controls as a bottom sheet list of MeetControlBean items, with one item layout for
 * every entry, and opens the sheet fully each time it starts. BaseBottomSheetMenu calls the layout
 * and binding hooks defined here.
 */
package com.obtania.forummaoyt.meet.meet;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.lang.reflect.Field;

public class MeetControlBottomSheetMenu extends BaseBottomSheetMenu<MeetControlBean> {
    public MeetControlBottomSheetMenu(Context context) {
        this(context, 0);
    }

    public MeetControlBottomSheetMenu(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected int getMenuRootLayout() {
        return R.layout.bottom_sheet_menu_root_layout_2;
    }

    @Override
    protected int getMenuItemLayout(int layoutId) {
        return R.layout.base_bottom_sheet_item_layout;
    }

    @Override
    protected void onBindMenuItemData(ViewHolder holder, int position, MeetControlBean item) {
        // Null items and items with a zero string resource get no text set.
        if (item != null && item.stringRes != 0) {
            holder.setText(R.id.menu_item_text, item.stringRes);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // expand the sheet through the dialog's private behavior field
            Field field = getClass().getSuperclass().getSuperclass().getDeclaredField("mBehavior");
            field.setAccessible(true);
            Object object = field.get(this);
            // If the field is missing or holds something else, the sheet keeps its default state
            // and no error is raised.
            if (object instanceof BottomSheetBehavior) {
                BottomSheetBehavior sheetBehavior = (BottomSheetBehavior) object;
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
