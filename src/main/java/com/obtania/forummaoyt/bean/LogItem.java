package com.obtania.forummaoyt.bean;

/**
 * One action of a visitor log row: what was done, when, and the extra text shown after the action
 * name. isremind marks entries to highlight.
 */
public class LogItem {

    private String actionname;
    private String actiontime;
    private String actionextr;
    private boolean isremind;

    public String getActionname() {
        return actionname;
    }

    public String getActiontime() {
        return actiontime;
    }

    public String getActionextr() {
        return actionextr;
    }

    public boolean isremind() {
        return isremind;
    }
}
