/*
 * Bottom sheet menu of text items for the PPT feature; it supplies its own root layout and shows
 * the confirm view only while a PPT is showing.
 */
package com.obtania.forummaoyt.live.ppt;

import android.content.Context;
import android.view.View;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BottomSheetMenu;

public class BottomSheetMenuForPPT extends BottomSheetMenu<CharSequence> {

    public BottomSheetMenuForPPT(Context context) {
        super(context);
    }

    public void setPPTShowing(boolean showing) {
        getConfirmView().setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getMenuRootLayout() {
        return R.layout.ppt_bottom_sheet_menu_root_layout;
    }
}
