/*
 * Builds a bottom-sheet menu whose rows come from a RecyclerView, framed by a title and confirm
 * and cancel buttons. The constructor inflates the root layout, wires both buttons to one click
 * listener and installs a private adapter that forwards view type, layout, binding and click calls
 * to abstract or overridable methods of this class. Callers then supply rows with setMenuItem or
 * addMenuItem, optionally adjust the frame with configView, and get clicks through
 * OnMenuItemClickListener. Each row or button click dismisses the sheet before the listener is
 * told.
 */
package com.obtania.forummaoyt.meet.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtania.forummaoyt.R;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseBottomSheetMenu<T> extends BottomSheetDialog {
    private TextView mTitle;
    private TextView mConfirm;
    private TextView mCancel;
    private BaseBottomSheetMenu<T>.MenuAdapter mAdapter;
    private View mCtrlDivider;
    protected OnMenuItemClickListener<T> mOnMenuItemClickListener;

    public BaseBottomSheetMenu(@NonNull Context context) {
        this(context, 0);
    }

    public BaseBottomSheetMenu(@NonNull Context context, int theme) {
        super(context, theme);
        // init runs inside the constructor, so subclass overrides of getMenuRootLayout,
        // initListView and initOtherView run before the subclass's own fields are initialized.
        init(context);
    }

    private void init(Context context) {
        // The layout returned here must contain menu_title, confirm, cancel, control_btn_divider
        // and menu_item_list, and configView also looks up divider_below_title.
        View rootLayout = LayoutInflater.from(context).inflate(getMenuRootLayout(), null);
        mTitle = rootLayout.findViewById(R.id.menu_title);
        mConfirm = rootLayout.findViewById(R.id.confirm);
        mCancel = rootLayout.findViewById(R.id.cancel);
        mCtrlDivider = rootLayout.findViewById(R.id.control_btn_divider);
        //监听器
        ClickListener listener = new ClickListener();
        mConfirm.setOnClickListener(listener);
        mCancel.setOnClickListener(listener);
        //菜单列表
        RecyclerView recyclerView = rootLayout.findViewById(R.id.menu_item_list);
        initListView(context, recyclerView);
        mAdapter = new MenuAdapter();
        mAdapter.setClickable(true);
        recyclerView.setAdapter(mAdapter);
        setContentView(rootLayout);
        //transparent ViewParent background
        removeDefaultWhiteBackground(rootLayout);
        initOtherView(rootLayout);
    }

    protected void initListView(Context context, RecyclerView listView) {
        listView.setLayoutManager(new LinearLayoutManager(context));
    }


    /**
     * Makes the sheet container transparent so the root layout's own background shows; if the
     * parent is missing or not a ViewGroup, the exception is printed and the default background
     * stays.
     */
    private void removeDefaultWhiteBackground(View rootLayout) {
        try {
            ((ViewGroup) rootLayout.getParent()).setBackgroundColor(rootLayout.getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BaseBottomSheetMenu configView(boolean isShowTitle, boolean isShowConfirm, boolean isShowCancel) {
        mTitle.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
        findViewById(R.id.divider_below_title).setVisibility(isShowTitle ? View.VISIBLE : View.GONE);

        mConfirm.setVisibility(isShowConfirm ? View.VISIBLE : View.GONE);
        mCancel.setVisibility(isShowCancel ? View.VISIBLE : View.GONE);

        // The divider between the list and the buttons is hidden only when both buttons are
        // hidden.
        mCtrlDivider.setVisibility((!isShowConfirm && !isShowCancel) ? View.GONE : View.VISIBLE);

        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public TextView getTitleView() {
        return mTitle;
    }

    public TextView getConfirmView() {
        return mConfirm;
    }

    public TextView getCancelView() {
        return mCancel;
    }

    public BaseBottomSheetMenu<T> setMenuItem(T... items) {
        ArrayList<T> arrayList = null;
        if (items != null) {
            // Copies the array into a new list, so later writes to the caller's array do not
            // change the menu; a null array passes null to setData.
            arrayList = new ArrayList<>(Arrays.asList(items));
        }
        mAdapter.setData(arrayList);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    public BaseBottomSheetMenu<T> setMenuItem(ArrayList<T> items) {
        // Unlike the varargs form, the caller's list is handed over here without making a copy
        // first.
        mAdapter.setData(items);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    /**
     * 注意，不会回调{@link BaseBottomSheetMenu#configView(boolean, boolean, boolean)}
     *
     * @param items data
     * @return this
     */
    public BaseBottomSheetMenu<T> addMenuItem(ArrayList<T> items) {
        mAdapter.addData(items);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    public ArrayList<T> getData() {
        return mAdapter.getData();
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    protected BaseRecyclerAdapter<T, ArrayList<T>> getAdapter() {
        return mAdapter;
    }

    public BaseBottomSheetMenu<T> setOnMenuItemClickListener(OnMenuItemClickListener<T> listener) {
        this.mOnMenuItemClickListener = listener;
        return this;
    }

    protected void initOtherView(View rootLayout) {
    }

    protected int getMenuRootLayout() {
        return R.layout.bottom_sheet_menu_root_layout;
    }

    protected abstract void onBindMenuItemData(ViewHolder holder, int position, T itemData);

    protected abstract int getMenuItemLayout(int position);

    protected int _getViewType(int position, T data) {
        return 0;
    }

    protected void onItemClicked(int position, T itemData, ViewHolder viewHolder) {
        // The sheet is dismissed before the listener runs, so a listener that opens another dialog
        // is not stacked on top of this one.
        dismiss();
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(position, itemData);
        }
    }

    protected void onCreateItemViewHolder(ViewHolder holder) {
    }

    private class MenuAdapter extends BaseRecyclerAdapter<T, ArrayList<T>> {

        @Override
        protected ArrayList<T> getList() {
            return new ArrayList<>();
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
            // Lets subclasses set up each new holder once, for example attaching extra listeners,
            // before any binding happens.
            BaseBottomSheetMenu.this.onCreateItemViewHolder(viewHolder);
            return viewHolder;
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, T itemData) {
            BaseBottomSheetMenu.this.onBindMenuItemData(holder, position, itemData);
        }

        @Override
        protected int getViewType(int position, T data) {
            return BaseBottomSheetMenu.this._getViewType(position, data);
        }

        @Override
        protected int getLayoutId(int position) {
            return BaseBottomSheetMenu.this.getMenuItemLayout(position);
        }

        @Override
        protected void onItemClick(int position, T itemData, ViewHolder viewHolder) {
            BaseBottomSheetMenu.this.onItemClicked(position, itemData, viewHolder);
        }
    }


    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Either button closes the sheet even when no listener is set; the listener is then
            // chosen by the clicked view's id.
            dismiss();
            if (mOnMenuItemClickListener == null) return;
            if (R.id.confirm == view.getId()) {
                mOnMenuItemClickListener.onConfirmClick(view);
            } else if (R.id.cancel == view.getId()) {
                mOnMenuItemClickListener.onCancelClick(view);
            }
        }

    }


    public interface OnMenuItemClickListener<T> {
        void onMenuItemClick(int position, T data);

        void onConfirmClick(View v);

        void onCancelClick(View v);
    }
}
