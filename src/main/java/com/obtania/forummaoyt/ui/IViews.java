/*
 * Contract for a screen's three initialisation steps: data, views and data objects.
 */
package com.obtania.forummaoyt.ui;

public interface IViews {
    void initData();
    void initView();
    void initDataObject();
}
