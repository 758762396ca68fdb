package com.bradanex.protobuf.utils;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obtania.forummaoyt.LocalApplication;

/**
 * @desc IM图片加载：共用Universal Image Loader的全局实例
 * The loader is global, so whoever initialises it first sets the configuration; once initialised
 * (here or by the app's own setup) it is left as it is.
 */
public class ImageLoaderUtil {

    private static Logger logger = Logger.getLogger(ImageLoaderUtil.class);

    /** Memory cache share: 1/8 of the heap the app may use. */
    private static final int MEMORY_CACHE_DIVIDER = 8;
    /** At most this many pictures are kept on disk. */
    private static final int DISK_CACHE_FILE_COUNT = 500;

    private ImageLoaderUtil() {
    }

    /**
     * Sets up the loader with the IM configuration unless it is already set up: LRU memory cache
     * of 1/8 of the heap, MD5-named disk cache of up to 500 files, AuthImageDownloader, newest
     * request first.
     */
    public static synchronized void initImageLoaderConfig(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited() || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / MEMORY_CACHE_DIVIDER);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .defaultDisplayImageOptions(options)
                .imageDownloader(new AuthImageDownloader(appContext))
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .memoryCacheSize(memoryCacheSize)
                .diskCacheFileCount(DISK_CACHE_FILE_COUNT)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        imageLoader.init(config);
        logger.d("imageLoader#init done, memory cache:%d", memoryCacheSize);
    }

    /**
     * The global loader, set up on first use with the application context when nobody has done
     * it yet.
     */
    public static ImageLoader getImageLoaderInstance() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            initImageLoaderConfig(LocalApplication.appContext);
        }
        return imageLoader;
    }
}
