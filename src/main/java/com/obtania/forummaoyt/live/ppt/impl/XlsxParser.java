/*
 * Spreadsheet variant of DocxParser: same WebView flow, with only the asset page changed to xlsx.
 */
package com.obtania.forummaoyt.live.ppt.impl;

import android.content.Context;

public class XlsxParser extends DocxParser {
    public XlsxParser(Context context) {
        super(context);
    }

    @Override
    protected String getHtmlUrl() {
        return "file:///android_asset/office/xlsx/xlsx.html";
    }
}
