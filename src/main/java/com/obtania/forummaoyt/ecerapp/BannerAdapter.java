/*
 * ViewPager adapter that shows a list of banner images as an endlessly swipeable carousel. It
 * reports an effectively unlimited page count and maps each page position back onto the list with
 * a modulo. Each page is a new ImageView whose click opens a full-screen preview of all banners,
 * starting at the tapped one.
 */
package com.obtania.forummaoyt.ecerapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.meet.ad.DebounceListener;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter {

    /**
     * Owned copy of the banners; setData replaces its contents but never the list object, so the
     * click handlers read the current data.
     */
    private final List<BannerBean> list = new ArrayList<>();
    /**
     * Selects the image loader: true keeps the whole image inside the view, false crops it to
     * fill.
     */
    private final boolean centerInside;

    public BannerAdapter(boolean centerInside) {
        this.centerInside = centerInside;
    }

    public BannerAdapter() {
        this(true);
    }

    /**
     * Clears and then copies the given items. It does not notify the pager, so callers must reset
     * or re-set the adapter afterwards. A null argument makes addAll throw a NullPointerException.
     */
    public void setData(List<BannerBean> data) {
        list.clear();
        list.addAll(data);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes exactly the view that instantiateItem returned as the page key.
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        ImageView view = new ImageView(container.getContext());
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        container.addView(view);
        // With no banners, the page stays a blank ImageView, and the early return also avoids a
        // modulo by zero below.
        if (list.size() <= 0)
            return view;
        // Folds the huge virtual position back into the list, for example position 7 with 3
        // banners gives index 1.
        int pos = position % list.size();
        final BannerBean item;
        if (pos >= 0 && pos < list.size())
            item = list.get(pos);
        else
            item = null;
        if (item != null) {
            final String siteUrl = item.siteUrl;
            // Builds the preview list from every banner on each click, so the preview always
            // matches the data at tap time and opens at this page's index.
            view.setOnClickListener(new DebounceListener() {
                @Override
                protected void doClick(View view) {
                    List<ImageBean> list = new ArrayList<>();
                    for (int i = 0; i < BannerAdapter.this.list.size(); i++)
                        list.add(new ImageBean(BannerAdapter.this.list.get(i).imageUrl));
                    // Casts the container's context to Activity, so the pager must be hosted
                    // directly in an Activity context.
                    ImagePreviewActivity.start((Activity) container.getContext(), list, pos);
                }
            });
        }
        if (item != null) {
            if (centerInside) {
                LoadImage.loadImageCenterInside(view, item.imageUrl, R.mipmap.icon_image_default_landscape, null);
            } else {
                LoadImage.loadImageCenterCrop(view, item.imageUrl, R.mipmap.icon_image_default_landscape);
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE pages together with the modulo in instantiateItem let the user keep
        // swiping in both directions without reaching an end.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
