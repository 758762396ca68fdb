package com.obtania.forummaoyt.meet.base;

import android.content.Context;

import androidx.annotation.NonNull;

import com.obtania.forummaoyt.R;

/**
 * Bottom-sheet menu of text rows; spans of the items (e.g. a highlighted current choice) are kept.
 * The bound lets `new BottomSheetMenu<>(ctx).setMenuItem(..)` chains infer CharSequence.
 */
public class BottomSheetMenu<T extends CharSequence> extends BaseBottomSheetMenu<T> {

    public BottomSheetMenu(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onBindMenuItemData(ViewHolder holder, int position, T itemData) {
        holder.setText(R.id.menu_item_text, itemData);
    }

    @Override
    protected int getMenuItemLayout(int viewType) {
        return R.layout.base_bottom_sheet_item_layout;
    }
}
