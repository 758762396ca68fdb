/*
 * Result of the locate call: a numeric code plus country code and name, all three printed by
 * toString.
 */
package com.obtania.forummaoyt.meet.report;

import java.io.Serializable;

public class LocateResponse implements Serializable {
    public int Code;
    public String Country;
    public String CountryName;

    @Override
    public String toString() {
        return "LocateResponse{" +
                "Code=" + Code +
                ", Country='" + Country + '\'' +
                ", CountryName='" + CountryName + '\'' +
                '}';
    }
}
