/*
 * Supplies the drawing Surface and a posting method, and receives open results.
 */
package com.obtania.forummaoyt.live.ppt.parser;

import android.view.Surface;

public interface IParseCallback {

    Surface getSurface();

    void onOpenSuccess();

    void onError(String msg, Throwable th);

    void onPost(Runnable action, int delayed);

}
