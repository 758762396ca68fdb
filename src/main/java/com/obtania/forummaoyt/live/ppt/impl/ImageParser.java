/*
 * Shows an image by having Glide load the Uri into a PhotoView that is itself the parse engine,
 * and passes Glide's outcome to the parse callback. The engine sends PhotoView's drawing,
 * including its zoom and pan, onto the external Surface through SurfaceDrawer.
 */
package com.obtania.forummaoyt.live.ppt.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Surface;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.forummaoyt.live.ppt.parser.AbsDocParser;
import com.obtania.forummaoyt.live.ppt.parser.IParseEngine;
import com.obtania.forummaoyt.live.tools.SurfaceDrawer;

import uk.co.senab.photoview.PhotoView;

public class ImageParser extends AbsDocParser {

    private final PhotoView photoView;

    public ImageParser(Context context) {
        super(context);
        // Same object the base constructor made through createParseEngine; the cast holds because
        // ImageEngine extends PhotoView.
        photoView = (PhotoView) mIParseEngine.getView();
    }

    @Override
    protected IParseEngine createParseEngine(Context context) {
        return new ImageEngine(context);
    }

    @Override
    protected void doOpen(Context context, Uri uri) throws Throwable {
        Glide.with(context)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Glide may pass a null exception, so one is created with message Error;
                        // returning true marks the failure as handled, so Glide does not apply its
                        // own error handling to the view.
                        Throwable th = e;
                        if (th == null) {
                            th = new Throwable("Error");
                        }
                        String msg = th.getMessage();
                        onError(msg == null ? "Error" : msg, th);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide still put the drawable into the PhotoView
                        // after success is reported.
                        onOpenSuccess();
                        return false;
                    }
                })
                .into(photoView);
    }

    private static class ImageEngine extends PhotoView implements IParseEngine{

        private Surface mExternalSurface;
        /**
         * super here is PhotoView, so the runnable draws with PhotoView's own onDraw on the canvas
         * SurfaceDrawer provides.
         */
        private SurfaceDrawer.SurfaceDrawRunnable mDrawRunnable = canvas -> super.onDraw(canvas);

        public ImageEngine(Context context) {
            super(context);
        }

        @Override
        public void setSurface(Surface surface) {
            this.mExternalSurface = surface;
            invalidate();
        }

        @Override
        public void release() {
            this.mExternalSurface = null;
            this.mDrawRunnable = null;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn on the view's own canvas; output goes to the external Surface
            // through SurfaceDrawer.
            SurfaceDrawer.drawOnSurface(getWidth(), mExternalSurface, mDrawRunnable);
        }
    }
}
