/*
 * Shows images in a RecyclerView, optionally with a caption under each, and opens the full-screen
 * preview on a tap.
 */
package com.obtania.forummaoyt.ecerapp;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseRecyclerAdapter<ImageBean, List<ImageBean>> {
    /**
     * Read in onBindData, so a change only shows on items bound after it.
     */
    private boolean showDesc = false;

    public void setShowDesc(boolean showDesc) {
        this.showDesc = showDesc;
    }

    @Override
    protected ArrayList<ImageBean> getList() {
        return new ArrayList<>();
    }

    @Override
    protected void onBindData(ViewHolder viewHolder, int position, ImageBean item) {
        TextView desc = viewHolder.getTextView(R.id.image_desc);
        if (showDesc) {
            desc.setText(item.desc);
            desc.setVisibility(View.VISIBLE);
        } else {
            desc.setVisibility(View.GONE);
        }
        LoadImage.loadImage(viewHolder.getImageView(R.id.image), item.url);
    }

    @Override
    protected void onItemClick(int position, ImageBean item, ViewHolder viewHolder) {
        // Passes the whole data list and the tapped position, so the preview starts on that image
        // and can page through the rest; the holder's context must be an Activity for the cast to
        // hold.
        ImagePreviewActivity.start((Activity) viewHolder.getContext(), getData(), position);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.layout_list_ecer_app_company_detail_image_item;
    }
}
