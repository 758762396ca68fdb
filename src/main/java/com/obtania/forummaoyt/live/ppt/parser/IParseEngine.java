/*
 * A view-backed renderer that draws onto a given Surface and can be released.
 */
package com.obtania.forummaoyt.live.ppt.parser;

import android.view.Surface;
import android.view.View;

public interface IParseEngine {
    void setSurface(Surface surface);

    void release();

    View getView();
}
