/*
 * Wraps one integer message code that is fixed at construction and read through getMsg.
 */
package com.obtania.forummaoyt.model;

public class Evebusmsg {
    private int msg;

    public Evebusmsg(int msg) {
        super();
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
