/*
 * Serializable launch settings carried in an intent extra to the web activities; the defaults give
 * an empty URL, a shown title bar, no exit confirmation and no progress bar.
 */
package com.obtania.forummaoyt.meet.other;

import java.io.Serializable;

public class WebBean implements Serializable {
    public String url = "";
    public String title = "";
    public boolean showTitle = true;
    public boolean confirmWhenExit = false;
    public boolean fullScreen = false;
    public int statusBarColor = 0;
    public boolean statusBarDarkMode = false;
    public String loadingDialogClassName = "";
    public boolean needProgress = false;
}
