/*
 * Holds one user entry in a selectable list: id, name and checked state.
 */
package com.obtania.forummaoyt.meet.meet;

import java.io.Serializable;

public class SelectUserBean implements Serializable {
    public long uid = 0;
    public String name = "";
    public boolean selected = false;
}
