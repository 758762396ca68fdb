/*
 * Dialog on MeetDialog using the live panel-with-button layout; the one-argument constructor
 * applies baseDialogStyle, the other accepts any theme.
 */
package com.obtania.forummaoyt.live.other;

import android.content.Context;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.view.MeetDialog;

public class LiveDialog extends MeetDialog {

    public LiveDialog(Context context) {
        super(context, R.style.baseDialogStyle);
    }

    public LiveDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_live_dialog_base_panel_with_button;
    }

}
