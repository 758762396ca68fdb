/*
 * Contract for showing a document: set a callback, open a Uri, place the view, then release.
 */
package com.obtania.forummaoyt.live.ppt.parser;

import android.content.Context;
import android.net.Uri;
import android.view.View;

public interface IDocumentParser {

    void open(Context context, Uri uri);

    void release();

    void setParseCallback(IParseCallback callback);

    View getView();
}
