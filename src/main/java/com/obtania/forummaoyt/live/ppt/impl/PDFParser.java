/*
 * Shows a PDF with a PDFView that is also the parse engine. doOpen builds a load request from the
 * Uri and maps its load and error listeners to onOpenSuccess and onError. Drawing is sent to the
 * external Surface through SurfaceDrawer, as in the other engines.
 */
package com.obtania.forummaoyt.live.ppt.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Surface;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.obtania.forummaoyt.live.ppt.parser.AbsDocParser;
import com.obtania.forummaoyt.live.ppt.parser.IParseEngine;
import com.obtania.forummaoyt.live.tools.SurfaceDrawer;

public class PDFParser extends AbsDocParser {

    private final PDFView pdfView;

    public PDFParser(Context context) {
        super(context);
        pdfView = (PDFView) mIParseEngine.getView();
    }

    @Override
    protected IParseEngine createParseEngine(Context context) {
        return new PDFEngine(context);
    }

    @Override
    protected void doOpen(Context context, Uri uri) throws Throwable {
        pdfView.fromUri(uri)
                .onLoad(nbPages -> onOpenSuccess())
                .onError(t -> {
                    // A null message becomes Error, so the callback always receives a string.
                    String msg = t.getMessage();
                    onError(msg == null ? "Error" : msg, t);
                })
                .load();
    }

    private static class PDFEngine extends PDFView implements IParseEngine{

        private Surface mExternalSurface;
        private SurfaceDrawer.SurfaceDrawRunnable mDrawRunnable = canvas -> super.onDraw(canvas);

        public PDFEngine(Context context) {
            super(context, null);
        }

        @Override
        public void setSurface(Surface surface) {
            this.mExternalSurface = surface;
            invalidate();
        }

        @Override
        public void release() {
            // recycle frees the loaded document before the drawing references are cleared.
            recycle();
            mExternalSurface = null;
            mDrawRunnable = null;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            SurfaceDrawer.drawOnSurface(getWidth(), mExternalSurface, mDrawRunnable);
        }
    }
}
