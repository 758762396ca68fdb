/*
 * Runs the DocxParser WebView flow unchanged except for loading the pptx asset page.
 */
package com.obtania.forummaoyt.live.ppt.impl;

import android.content.Context;

public class PptxParser extends DocxParser {
    public PptxParser(Context context) {
        super(context);
    }

    @Override
    protected String getHtmlUrl() {
        return "file:///android_asset/office/pptx/pptx.html";
    }
}
