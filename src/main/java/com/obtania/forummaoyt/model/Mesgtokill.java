/*
 * Carries one boolean flag that the constructor sets, setIskillthis can change later, and
 * getiskillthis reads.
 */
package com.obtania.forummaoyt.model;

public class Mesgtokill {
    boolean iskillthis;

    public Mesgtokill(boolean iskillthis) {
        this.iskillthis = iskillthis;
    }

    public boolean getiskillthis() {
        return iskillthis;
    }

    public void setIskillthis(boolean iskillthis) {
        this.iskillthis = iskillthis;
    }
}
