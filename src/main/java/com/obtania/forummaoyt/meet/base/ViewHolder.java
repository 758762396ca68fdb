/*
 * A RecyclerView holder for one item view that caches its child views by id, so a child found
 * under the root is taken from the cache on later calls. Instances come only from the two factory
 * methods, because the constructor is private. getView casts to whatever view type the caller
 * assigns it to, and the setText overloads build on it and return the holder so calls can be
 * chained.
 */
package com.obtania.forummaoyt.meet.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 通用的ViewHolder
 *
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /** 所有View的容器，用于减少findViewById的调用 */
    private final SparseArray<View> mViewArray = new SparseArray<>();

    /**
     * Holds the same view passed to super as itemView; every id lookup searches under it.
     */
    private View mRootView;

    private ViewHolder(View itemView) {
        super(itemView);
        this.mRootView = itemView;
    }

    /**
     * 使用已有的视图创建ViewHolder
     */
    public static ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    public static ViewHolder createViewHolder(ViewGroup parent, int layoutRes) {
        // attachToRoot is false because the RecyclerView attaches the item itself; the parent is
        // passed only so the root's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ViewHolder(view);
    }

    /**
     * 获取View
     * 采用SparseArray的容器缓存所有id对应的View，用于加快查找速度
     *
     * @param id 视图id
     * @return 缓存中的视图
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(@IdRes int id) {
        View view = mViewArray.get(id);
        // 缓存中不存在时从根视图中查找并缓存
        if (view == null) {
            // 注意该id必须在当前的根视图下面
            view = mRootView.findViewById(id);
            // A null result is cached too, but SparseArray.get returns null for it, so a missing
            // id is searched again on each call.
            mViewArray.put(id, view);
        }

        // 转型为调用方需要的控件类型
        return (T) view;
    }

    /**
     * 设置文本,链式调用
     *
     * @return ViewHolder
     */
    public ViewHolder setText(@IdRes int id, CharSequence text) {
        // The type parameter is inferred from this assignment; if the id names a view that is not
        // a TextView, the cast fails here with a ClassCastException.
        TextView textView = getView(id);
        textView.setText(text);
        return this;
    }

    public ViewHolder setText(@IdRes int id, @StringRes int titleRes) {
        TextView textView = getView(id);
        textView.setText(titleRes);
        return this;
    }

    /**
     * 获取TextView
     *
     * @return TextView
     */
    public TextView getTextView(@IdRes int id) {
        // Uses the same cache as getView, so a view found through either method is reused by the
        // other.
        TextView textView = (TextView) mViewArray.get(id);
        if (textView == null) {
            textView = mRootView.findViewById(id);
            mViewArray.put(id, textView);
        }

        return textView;
    }

    public ImageView getImageView(@IdRes int id) {
        ImageView imageView = (ImageView) mViewArray.get(id);
        if (imageView == null) {
            imageView = (ImageView) mRootView.findViewById(id);
            mViewArray.put(id, imageView);
        }
        return imageView;
    }

    public View getRootView() {
        return mRootView;
    }


    public Context getContext() {
        return mRootView.getContext();
    }
}
