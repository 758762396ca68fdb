/*
 * Bottom-sheet dialog that lists cart items with per-row checkboxes, a select-all box, delete
 * buttons and a confirm button. Row checkbox changes write into each item's selected flag and then
 * resync the select-all box. The select-all box writes every flag and rebinds the rows. The title
 * shows the item count in red, appended after resetting the title text. The owner hears about
 * confirm and delete through Listener, and a confirm result of true keeps the sheet open.
 */
package com.obtania.forummaoyt.ecerapp;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.RecyclerViewDivider;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CartListBottomSheetDialog extends BaseBottomSheetMenu<SearchResultBean> {

    private TextView cartTitle;
    private CheckBox selectAllView;
    private Listener mListener;

    public CartListBottomSheetDialog(@NonNull Context context) {
        // Theme 0 is passed on to the base dialog.
        this(context, 0);
    }

    public CartListBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    @Override
    protected void initListView(Context context, RecyclerView listView) {
        super.initListView(context, listView);
        int color = context.getResources().getColor(R.color.divider);
        // Adds a 1-unit divider between rows, using the app's divider color.
        listView.addItemDecoration(new RecyclerViewDivider(1, color));
    }

    @Override
    protected void initOtherView(View view) {
        cartTitle = view.findViewById(R.id.cart_title);
        selectAllView = view.findViewById(R.id.select_all);
        selectAllView.setOnCheckedChangeListener(selectAllListener);
        view.findViewById(R.id.hide).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.confirm).setOnClickListener(v -> {
            // The sheet closes when there is no listener or when onConfirm returns false;
            // returning true leaves it open.
            if (mListener == null || !mListener.onConfirm(getSelectItem())) {
                dismiss();
            }
        });
    }

    /**
     * Needs initOtherView to have run first, because cartTitle is used here. The title is reset
     * before the count is appended so counts don't pile up; a null list leaves the title without a
     * count.
     */
    @Override
    public BaseBottomSheetMenu<SearchResultBean> setMenuItem(ArrayList<SearchResultBean> items) {
        BaseBottomSheetMenu<SearchResultBean> menu = super.setMenuItem(items);
        cartTitle.setText(R.string.str_ecer_app_cart_title);
        if (items != null)
            updateCartCount(items.size());
        return menu;
    }

    /**
     * Appends " N" in red, for example 3 items produce the title text followed by " 3". It appends
     * rather than replaces, so callers must reset the title first.
     */
    private void updateCartCount(int num) {
        SpannableString span = new SpannableString(" " + num);
        span.setSpan(new ForegroundColorSpan(0xffe02020), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cartTitle.append(span);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void show() {
        // The select-all box is synced after showing so it matches the selected flags of items set
        // before show.
        super.show();
        updateSelectAllView();
    }

    @Override
    protected void onItemClicked(int pos, SearchResultBean bean, ViewHolder holder) {
        // Opens the product page with the item's company and product ids; the title view's context
        // must be an Activity.
        EcerAppProductDetailActivity.start((Activity) cartTitle.getContext(), bean.companyId, bean.productId);
    }

    @Override
    protected void onCreateItemViewHolder(ViewHolder holder) {
        super.onCreateItemViewHolder(holder);
        ((CheckBox) holder.getView(R.id.selected)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            ArrayList<SearchResultBean> data = getData();
            if (data != null) {
                data.get(holder.getAdapterPosition()).selected = isChecked;
                updateSelectAllView();
            }
        });
        holder.getView(R.id.delete).setOnClickListener(v -> {
            ArrayList<SearchResultBean> data = getData();
            // The adapter position can be -1 while a layout is pending, so out-of-range positions
            // are ignored instead of throwing.
            if (data == null || holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= data.size())
                return;
            SearchResultBean bean = data.remove(holder.getAdapterPosition());
            getAdapter().notifyItemRemoved(holder.getAdapterPosition());
            // Resets the title and appends the new count, for example going from 3 to 2 items
            // shows the title followed by " 2".
            cartTitle.setText(R.string.str_ecer_app_cart_title);
            updateCartCount(data.size());
            if (mListener != null && bean != null)
                mListener.onDelete(bean);
        });
    }

    @Override
    protected void onBindMenuItemData(ViewHolder holder, int position, SearchResultBean bean) {
        // Null items leave the row showing whatever it last held.
        if (bean == null)
            return;
        holder.setText(R.id.name, bean.productName);
        ((CheckBox) holder.getView(R.id.selected)).setChecked(bean.selected);
        LoadImage.loadImage(holder.getImageView(R.id.icon), bean.companyIcon);
    }

    @Override
    protected int getMenuItemLayout(int viewType) {
        return R.layout.layout_dialog_cart_list_item;
    }

    @Override
    protected int getMenuRootLayout() {
        return R.layout.layout_dialog_cart_list;
    }

    /**
     * Applies the new state to every item and rebinds all rows so their checkboxes show it.
     */
    private CompoundButton.OnCheckedChangeListener selectAllListener = (buttonView, isChecked) -> {
        setSelectAll(isChecked);
        notifyDataSetChanged();
    };

    /**
     * Returns a new list of the items whose selected flag is set, in cart order. It expects
     * getData() to be non-null.
     */
    public List<SearchResultBean> getSelectItem() {
        ArrayList<SearchResultBean> list = getData();
        ArrayList<SearchResultBean> searchResultBeans = new ArrayList<>();
        for (SearchResultBean bean : list) {
            if (bean.selected) {
                searchResultBeans.add(bean);
            }
        }
        return searchResultBeans;
    }

    private void updateSelectAllView() {
        boolean selectAll = isSelectedAll();
        // Detach the listener so updating the box doesn't reselect every item
        selectAllView.setOnCheckedChangeListener(null);
        selectAllView.setChecked(selectAll);
        selectAllView.setOnCheckedChangeListener(selectAllListener);
    }

    /**
     * Returns true for an empty cart, so the select-all box shows as checked when there are no
     * items.
     */
    private boolean isSelectedAll() {
        ArrayList<SearchResultBean> datalist = getData();
        for (SearchResultBean bean : datalist) {
            if (!bean.selected)
                return false;
        }
        return true;
    }


    /**
     * Changes only the data flags; callers must refresh the rows to show the change.
     */
    private void setSelectAll(boolean select) {
        ArrayList<SearchResultBean> datalist = getData();
        for (SearchResultBean bean : datalist) {
            bean.selected = select;
        }
    }

    /**
     * Reads the mBehavior field from the class two levels above this one. Any failure, such as a
     * missing field or denied access, is swallowed, and the sheet then keeps its default state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Expand the sheet fully through the dialog's private behavior field
        try {
            Class<?> clazz = getClass().getSuperclass().getSuperclass();
            Field field = clazz.getDeclaredField("mBehavior");
            field.setAccessible(true);
            Object mBehavior = field.get(this);
            if (mBehavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior) mBehavior).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback for the dialog's owner. onConfirm receives the selected items and returns true to
     * keep the sheet open. onDelete receives each removed item after it has left the list.
     */
    public interface Listener {
        boolean onConfirm(List<SearchResultBean> list);

        void onDelete(SearchResultBean bean);
    }
}
