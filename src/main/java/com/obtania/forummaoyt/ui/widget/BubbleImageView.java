/*
 * Shows an image clipped to a rounded rectangle and loads remote images through Universal Image
 * Loader only while the view is attached to a window. setImageUrl rewrites and stores the URL,
 * onAttachedToWindow replays the stored URL, and onDetachedFromWindow cancels the pending display,
 * so loading follows the attach state. onLayout caches the size that onDraw uses to build the clip
 * path. Static helpers rewrite image URLs, check for local files, and load GIFs with Glide into
 * any ImageView, optionally shrinking it to fit a 150dp box.
 */
package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bradanex.protobuf.utils.ImageLoaderUtil;
import com.obtania.forummaoyt.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.net.URL;

public class BubbleImageView extends AppCompatImageView {
    /**
     * Holds the URL already rewritten by optImageUrl with compression and is replayed on each
     * attach; it stays null until setImageUrl is first called.
     */
    protected String imageUrl = null;
    /**
     * Decides in setImageUrl whether to start a network load or to show the default drawable.
     */
    protected boolean isAttachedOnWindow = false;
    /**
     * Corner radius in pixels, computed from 5dp; at density 3 it is 15px.
     */
    private final int radius; // 圆角半径
    private final Path cornerPath = new Path(); // 路径
    protected int defaultImageRes = R.drawable.tt_message_image_default;
    protected ImageLoaddingCallback imageLoaddingCallback;
    private int width;
    private int height;

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public BubbleImageView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        radius = (int)(5 * density);
    }

    public void setImageLoaddingCallback(ImageLoaddingCallback imageLoaddingCallback) {
        this.imageLoaddingCallback = imageLoaddingCallback;
    }

    /**
     * 记录布局后的宽高，供#onDraw()裁剪圆角使用
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //加载图片的尺寸大于圆角半径
        if(width >= radius && height > radius) {
            // The path runs clockwise from the top edge, and each quadTo uses the true corner as
            // its control point, so each corner curves over radius pixels. When the view is not
            // larger than the radius, no clip is applied and the image draws with square corners.
            cornerPath.reset();
            // 左上角顶点
            cornerPath.moveTo(radius, 0);
            // 右上角顶点
            cornerPath.lineTo(width - radius, 0);
            cornerPath.quadTo(width, 0, width, radius);
            // 右下角顶点
            cornerPath.lineTo(width, height - radius);
            cornerPath.quadTo(width, height, width - radius, height);
            // 左下角顶点
            cornerPath.lineTo(radius, height);
            cornerPath.quadTo(0, height, 0, height - radius);
            // 左上角顶点
            cornerPath.lineTo(0, radius);
            cornerPath.quadTo(0, 0, radius, 0);
            // Clipping before super.onDraw keeps the bitmap that the parent draws inside the
            // rounded shape.
            canvas.clipPath(cornerPath);
        }
        //直接调用父类的onDraw,
        super.onDraw(canvas);
    }
    public static String optImageUrl(String url){
        return optImageUrl(url,false);
    }
    public static String optImageUrl(String url,boolean needCompress){
        try {
            if(url.startsWith("http://")){
                url = url.replace("http://", "https://");
            }
            URL uri = new URL(url);
            String path = uri.getPath();
            // Only paths under /g0/ get the /msfs prefix. The port is kept only when the URL
            // states one, because getPort returns -1 otherwise.
            if (path.startsWith("/g0/") && !url.startsWith("file")) {
                int port = uri.getPort();
                String prot = (port > 0) ? (":" + port) : "";
                url = uri.getProtocol() + "://" + uri.getHost() + prot
                        + "/msfs" + path;
            }

            if(needCompress){
                String oldpath = "/g0/";
                String comppath = "/resize/";
                url = url.replace(oldpath,comppath);
            }

        } catch (Exception e) {
        }
        return url;
    }

    public void setImageUrl(String imgUrl) {
        // The stored URL is always the rewritten form. Rewriting it again on reattach leaves it
        // unchanged, because its path then starts with /msfs rather than /g0/.
        this.imageUrl = optImageUrl(imgUrl,true);
        if (isAttachedOnWindow) {
            // A null or empty URL while attached starts no load and keeps the current image.
            // Otherwise the image is cached in memory and on disk, the default drawable shows
            // while loading and on failure, RGB_565 halves bitmap memory, and the request waits
            // 100 ms before it starts.
            if (!TextUtils.isEmpty(imageUrl)) {
                //已经将图片uri转换成小图uri
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .showImageOnLoading(R.drawable.tt_message_image_default)
                        .showImageOnFail(R.drawable.tt_message_image_default)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .delayBeforeLoading(100)
                        .displayer(new SimpleBitmapDisplayer())
                        .considerExifParams(true)
                        .build();
                ImageViewAware imageViewAware=new ImageViewAware
                        (this,false);
                ImageLoaderUtil.getImageLoaderInstance().displayImage(imageUrl,imageViewAware , options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (imageLoaddingCallback != null) {
                            // The callback gets the path of the cached file on disk instead of the
                            // image URI, so it can read the image as a local file.
                            imageLoaddingCallback.onLoadingComplete(ImageLoaderUtil
                                            .getImageLoaderInstance().getDiskCache().get(imageUri).getPath()
                                    , view, loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        if (imageLoaddingCallback != null) {
                            imageLoaddingCallback.onLoadingStarted(imageUri, view);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        if (imageLoaddingCallback != null) {
                            imageLoaddingCallback.onLoadingCanceled(imageUri, view);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (imageLoaddingCallback != null) {
                            imageLoaddingCallback.onLoadingFailed(imageUri, view);
                        }
                    }
                });
            }
        } else {
            // Before attachment only the default drawable is set; onAttachedToWindow calls this
            // method again to start the real load.
            this.setImageResource(R.drawable.tt_message_image_default);
        }
    }

    public static boolean isGif(String url) {
        if (url != null) {
            url.length();
        }
        return false;
    }

    /**
     * Returns true only for an existing regular file, so directories, null and empty strings give
     * false.
     */
    public static boolean isLocalFile(String url) {
        if (url != null && url.length() > 0) {
            File file = new File(url);
            return file.exists() && file.isFile();
        }
        return false;
    }

    public static void loadGif(Context context, String url, ImageView imageView, final ImageLoaddingCallback callback) {
        loadGif(context, url, imageView, callback, true);
    }

    public static void loadGif(Context context, String url, final ImageView imageView, final ImageLoaddingCallback callback,
            final boolean adjustSize) {
        // A null argument only logs and returns, and no callback method is called.
        if (context == null || url == null || imageView == null) {
            log("---loadGif null, return---");
            return;
        }
        // Glide caches both source and transformed data on disk and shows the default drawable
        // while loading and on error.
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.tt_message_image_default)
                .error(R.drawable.tt_message_image_default)
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(drawable, animation);
                        if (adjustSize) {
                            adjustSize(imageView, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        }
                        if (callback != null) {
                            // These Glide callbacks pass an empty URI and a null bitmap, so
                            // callers cannot rely on either when loading through loadGif.
                            callback.onLoadingComplete("", imageView, null);
                        }
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (callback != null) {
                            callback.onLoadingStarted("", imageView);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (callback != null) {
                            callback.onLoadingFailed("", imageView);
                        }
                    }


                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        if (callback != null) {
                            callback.onLoadingCanceled("", imageView);
                        }
                    }
                });
    }

    /**
     * Scales the larger side down to at most 150dp while keeping the aspect ratio, and sets FIT_XY
     * so the drawable fills the new box exactly; smaller images keep their pixel size. Example at
     * density 2, where the maximum is 300px: 600x400 becomes 300x200, and 200x900 becomes 66x300
     * after truncation. Square images take the else branch and are limited by height. Non-positive
     * sizes leave the view untouched.
     */
    private static void adjustSize(ImageView imageView, float width, float height) {
        if (imageView == null || width <= 0 || height <= 0) return;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Context context = imageView.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        final int MAX_SIZE = (int) (150 * density);
        if (width > height) {
            if (width > MAX_SIZE) {
                params.width = MAX_SIZE;
                params.height = (int) (MAX_SIZE / width * height);
            } else {
                params.width = (int) width;
                params.height = (int) height;
            }
        } else {
            if (height > MAX_SIZE) {
                params.width = (int) (MAX_SIZE / height * width);
                params.height = MAX_SIZE;
            } else {
                params.width = (int) width;
                params.height = (int) height;
            }
        }
        imageView.setLayoutParams(params);
    }

    /**
     * 打印日志
     *
     * @param log 日志信息
     */
    public static void log(String log) {
        Log.e("ImageRenderView", log);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set before the replay so that setImageUrl takes the loading branch.
        isAttachedOnWindow = true;
        setImageUrl(this.imageUrl);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag is cleared first, so a setImageUrl call after detach only shows the default
        // drawable. The cancel stops a pending request from landing on the detached view.
        isAttachedOnWindow = false;
        ImageLoaderUtil.getImageLoaderInstance().cancelDisplayTask(this);
    }


    /**
     * Receives load events from both setImageUrl and loadGif. From setImageUrl the completion URI
     * is a disk-cache file path; from loadGif every URI is empty and the bitmap is null.
     */
    public interface ImageLoaddingCallback {

        void onLoadingStarted(String imageUri, View view);

        void onLoadingFailed(String imageUri, View view);

        void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

        void onLoadingCanceled(String imageUri, View view);
    }


}
