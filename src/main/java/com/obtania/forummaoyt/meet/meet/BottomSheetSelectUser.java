/*
 * Bottom-sheet list of users with per-row selection, a select-all toggle and a confirm button. The
 * base menu supplies the data list and the row binding. Each SelectUserBean's selected flag is the
 * only selection state; every change re-binds the rows and recomputes the toggle's label and
 * activated state from those flags. Confirm hands the selected uids to the registered callback and
 * closes the sheet.
 */
package com.obtania.forummaoyt.meet.meet;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetSelectUser extends BaseBottomSheetMenu<SelectUserBean> {

    public interface OnConfirmSelect {
        void onConfirm(List<Long> uid);
    }

    private TextView selectAllView;
    private OnConfirmSelect mOnConfirmSelect = null;

    public BottomSheetSelectUser(Context context) {
        super(context, 0);
    }

    @Override
    protected void initOtherView(View view) {
        selectAllView = view.findViewById(R.id.select_all);
        selectAllView.setOnClickListener(v -> {
            // Activated means every row was selected, so this clears them all; otherwise it
            // selects them all.
            setSelectAll(!selectAllView.isActivated());
            notifyDataSetChanged();
            updateSelectAllView();
        });
        View confirmSelectView = view.findViewById(R.id.confirm_select);
        confirmSelectView.setOnClickListener(v -> {
            // Without a callback the sheet just closes.
            if (null != mOnConfirmSelect) {
                mOnConfirmSelect.onConfirm(getSelectUid());
            }
            dismiss();
        });
    }

    public void setOnConfirmSelect(OnConfirmSelect onConfirmSelect) {
        mOnConfirmSelect = onConfirmSelect;
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the toggle matches the data that was set before showing.
        updateSelectAllView();
    }

    @Override
    protected void onBindMenuItemData(ViewHolder holder, int position, SelectUserBean itemData) {
        if (itemData == null) {
            return;
        }
        final TextView nameView = holder.getTextView(R.id.name);
        nameView.setText(itemData.name);
        // The row highlight comes from the activated state, not from a checkbox.
        nameView.setActivated(itemData.selected);
    }

    @Override
    protected void onItemClicked(int position, SelectUserBean itemData, ViewHolder holder) {
        // Flips only this row; the toggle is then re-derived from all rows.
        itemData.selected = !itemData.selected;
        notifyDataSetChanged();
        updateSelectAllView();
    }

    @Override
    protected int getMenuItemLayout(int position) {
        return R.layout.layout_dialog_select_user;
    }

    @Override
    protected int getMenuRootLayout() {
        return R.layout.layout_dialog_select_user_root;
    }

    /**
     * Returns uids in list order, or an empty list when nothing is selected.
     */
    public List<Long> getSelectUid() {
        ArrayList<SelectUserBean> itemDataList = getData();
        ArrayList<Long> list = new ArrayList<>();
        for (SelectUserBean itemData : itemDataList) {
            if (itemData.selected) {
                list.add(itemData.uid);
            }
        }
        return list;
    }

    private void updateSelectAllView() {
        boolean all = isSelectedAll();
        selectAllView.setText(all ? R.string.str_unselect_all : R.string.str_select_all);
        selectAllView.setActivated(all);
    }

    /**
     * An empty list counts as all selected, so the toggle then reads unselect-all.
     */
    private boolean isSelectedAll() {
        boolean selectedAll = true;
        ArrayList<SelectUserBean> itemDataList = getData();
        for (SelectUserBean itemData : itemDataList) {
            if (!itemData.selected) {
                selectedAll = false;
                break;
            }
        }
        return selectedAll;
    }

    private void setSelectAll(boolean selectAll) {
        ArrayList<SelectUserBean> itemDataList = getData();
        for (SelectUserBean itemData : itemDataList) {
            itemData.selected = selectAll;
        }
    }
}
