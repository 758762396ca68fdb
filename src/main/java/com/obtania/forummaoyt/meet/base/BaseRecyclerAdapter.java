package com.obtania.forummaoyt.meet.base;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over one list, with one layout per view type. The data methods only change
 * the list; callers refresh the view themselves with notifyDataSetChanged.
 *
 * @param <T> item type
 * @param <L> list type, created empty by getList()
 */
public abstract class BaseRecyclerAdapter<T, L extends List<T>> extends RecyclerView.Adapter<ViewHolder> {

    protected L mData;
    private boolean mClickable = true;

    public BaseRecyclerAdapter() {
        mData = getList();
    }

    /**
     * Creates the empty list the adapter starts with. Called from the constructor, so it must not
     * read the subclass's fields.
     */
    protected abstract L getList();

    protected abstract int getLayoutId(int viewType);

    protected abstract void onBindData(ViewHolder holder, int position, T data);

    protected int getViewType(int position, T data) {
        return 0;
    }

    /**
     * Called on a tap on an item's root view while the adapter is clickable.
     */
    protected void onItemClick(int position, T data, ViewHolder holder) {
    }

    /**
     * The list itself is kept, not a copy. Null empties the adapter.
     */
    public void setData(L data) {
        mData = data != null ? data : getList();
    }

    public void addData(L data) {
        if (data != null) {
            mData.addAll(data);
        }
    }

    public void addData(T data) {
        mData.add(data);
    }

    public void clearData() {
        mData.clear();
    }

    public L getData() {
        return mData;
    }

    /**
     * Null for a position outside the list.
     */
    public T getDataAt(int position) {
        if (mData == null || position < 0 || position >= mData.size()) {
            return null;
        }
        return mData.get(position);
    }

    /**
     * Items are clickable unless this is set to false.
     */
    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ViewHolder holder = ViewHolder.createViewHolder(parent, getLayoutId(viewType));
        holder.getRootView().setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (mClickable && position != RecyclerView.NO_POSITION) {
                onItemClick(position, getDataAt(position), holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        onBindData(holder, position, getDataAt(position));
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position, getDataAt(position));
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }
}
