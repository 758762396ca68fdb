/*
 * Static helpers that load a URL into an ImageView with Glide. Each uses a placeholder, memory
 * caching, full disk caching and a cross-fade; they differ in scaling and in whether the caller
 * hears when loading ends.
 */
package com.obtania.forummaoyt.ecerapp;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.forummaoyt.R;

public class LoadImage {

    /**
     * Scales with fitCenter, so the whole image fits inside the view.
     */
    public static void loadImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext())
                .load(url)
                .placeholder(R.mipmap.icon_image_default)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .fitCenter()
                .into(imageView);
    }

    /**
     * Crops to fill the view; this one-argument form uses the default placeholder.
     */
    public static void loadImageCenterCrop(ImageView imageView, String url) {
        loadImageCenterCrop(imageView, url, R.mipmap.icon_image_default);
    }

    public static void loadImageCenterCrop(ImageView imageView, String url, int defHolder) {
        Glide.with(imageView.getContext())
                .load(url)
                .placeholder(defHolder)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .centerCrop()
                .into(imageView);
    }

    public static void loadImageCenterInside(ImageView imageView, String url, OnLoadCompleted onLoadCompleted) {
        loadImageCenterInside(imageView, url, R.mipmap.icon_image_default, onLoadCompleted);
    }

    public static void loadImageCenterInside(ImageView imageView, String url, int defHolder, OnLoadCompleted onLoadCompleted) {
        // Sets FIT_CENTER on the view itself, since this chain applies no Glide transform and the
        // view's scale type decides how the image is drawn.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(imageView.getContext())
                .load(url)
                .placeholder(defHolder)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (onLoadCompleted != null) {
                            onLoadCompleted.onCompleted(false);
                        }
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (onLoadCompleted != null) {
                            onLoadCompleted.onCompleted(true);
                        }
                        imageView.setImageDrawable(resource);
                        // Returning true tells Glide the listener handled the result, so Glide
                        // does not update the target, which is why the drawable is set by hand
                        // above. The callback runs before the image is shown.
                        return true;
                    }
                })
                .into(imageView);
    }

    public interface OnLoadCompleted {
        void onCompleted(boolean success);
    }
}
