/*
 * Base for IM managers: onStartIMManager stores a non-null Context in ctx before calling the
 * subclass's doOnStart, so start logic can rely on ctx; reset is left to subclasses.
 */
package com.bradanex.protobuf.imservice.manager;

import android.content.Context;

public abstract class IMManager {

    protected Context ctx;

    protected void setContext(Context ctx){
        if (ctx == null) {
            throw new RuntimeException("context is null");
        }
        this.ctx = ctx;
    }

    public void onStartIMManager(Context ctx) {
        setContext(ctx);
        doOnStart();
    }
    /**
     * onStart中添加各个组件的onStart
     */
    public abstract void doOnStart();

    /**
     * release时添加组件的释放
     */
    public abstract void reset();

}
