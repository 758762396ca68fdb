/*
 * Base for the document parsers. It owns one engine created at construction, routes open through
 * doOpen while catching exceptions, and relays results to an optional IParseCallback that also
 * supplies the Surface and a posting method. Results are dropped while no callback is set.
 */
package com.obtania.forummaoyt.live.ppt.parser;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class AbsDocParser implements IDocumentParser {

    protected final IParseEngine mIParseEngine;
    private IParseCallback mCallback;

    public AbsDocParser(Context context) {
        // Runs before subclass constructors, so createParseEngine must not rely on subclass
        // fields.
        mIParseEngine = createParseEngine(context);
    }

    @Override
    public final void open(Context context, Uri uri) {
        // Only exceptions thrown synchronously by doOpen land here; later failures reach onError
        // from the subclass.
        try {
            doOpen(context, uri);
        } catch (Throwable th) {
            th.printStackTrace();
            String msg = th.getMessage();
            onError(msg == null ? "Error" : msg, th);
        }
    }

    @Override
    public void release() {
        // The view is detached from its parent before the engine releases it.
        ViewParent viewParent = getView().getParent();
        if(viewParent instanceof ViewGroup){
            ((ViewGroup) viewParent).removeView(getView());
        }
        mIParseEngine.release();
        mCallback = null;
    }

    @Override
    public void setParseCallback(IParseCallback callback) {
        this.mCallback = callback;
        if(callback != null){
            mIParseEngine.setSurface(callback.getSurface());
        }
    }

    protected void onOpenSuccess(){
        // Read once into a local, so a release that nulls the field between the check and the call
        // cannot cause a null dereference.
        IParseCallback callback = mCallback;
        if(callback != null){
            callback.onOpenSuccess();
        }
    }

    protected void onError(String msg, Throwable th){
        IParseCallback callback = mCallback;
        if(callback != null){
            callback.onError(msg, th);
        }
    }

    protected void onPost(Runnable runnable, int delayed){
        IParseCallback callback = mCallback;
        if(callback != null){
            callback.onPost(runnable, delayed);
        }
    }

    protected abstract void doOpen(Context context, Uri uri) throws Throwable;

    protected abstract IParseEngine createParseEngine(Context context);

    @Override
    public View getView() {
        return mIParseEngine.getView();
    }
}
