package com.obtania.forummaoyt.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obtania.forummaoyt.LocalApplication;

/**
 * Shows pictures through Universal Image Loader. The loader is set up on first use with the
 * app's configuration (LocalApplication.initImageLoader), since nothing else initialises it.
 */
public class ImageLoaderUtil {

    /** Corner radius in px used by displayFromInternetCorner when the caller gives no options. */
    private static final int DEFAULT_CORNER_RADIUS = 20;

    private static ImageLoaderUtil sInstance;
    private final ImageLoader imageLoader;

    private ImageLoaderUtil() {
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            LocalApplication.initImageLoader(LocalApplication.appContext);
        }
    }

    public static synchronized ImageLoaderUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoaderUtil();
        }
        return sInstance;
    }

    /**
     * Shows a local file. A plain path such as "/sdcard/a.jpg" is read as "file:///sdcard/a.jpg";
     * a value that already has a scheme (file://, content://) is used as it is.
     */
    public void displayFromSDCard(String path, ImageView imageView) {
        imageLoader.displayImage(toLocalUri(path), imageView);
    }

    /**
     * Shows a remote picture (http/https) with the default options.
     */
    public void displayFromInternet(String url, ImageView imageView) {
        imageLoader.displayImage(url, imageView);
    }

    /**
     * Shows a remote picture cut to a circle. The caller's options supply the placeholders and
     * caching; their displayer is replaced by a circle one.
     */
    public void displayFromInternetCircle(String url, ImageView imageView, DisplayImageOptions options) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if (options != null) {
            builder.cloneFrom(options);
        }
        imageLoader.displayImage(url, imageView, builder.displayer(new CircleBitmapDisplayer()).build());
    }

    /**
     * Shows a remote picture with rounded corners, as the caller's options describe (usually a
     * RoundedBitmapDisplayer). Without options the corners get a 20 px radius.
     */
    public void displayFromInternetCorner(String url, ImageView imageView, DisplayImageOptions options) {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(DEFAULT_CORNER_RADIUS))
                    .build();
        }
        imageLoader.displayImage(url, imageView, options);
    }

    private static String toLocalUri(String path) {
        if (TextUtils.isEmpty(path) || path.contains("://")) {
            return path;
        }
        return "file://" + path;
    }
}
