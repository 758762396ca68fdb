package com.obtania.forummaoyt.bean;

/**
 * One step of the category path ("router") above the current category, filled by Gson. An
 * empty catecode stands for the top level.
 */
public class ParentFenLei {

    private String catecode;
    private String name;

    public String getCatecode() {
        return catecode;
    }

    public String getName() {
        return name;
    }
}
