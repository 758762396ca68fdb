package com.obtania.forummaoyt.util;

import com.obtania.forummaoyt.TSession2;

import java.util.Comparator;

/**
 * Orders sessions newest first by TIME. ChatDbUtil writes TIME as fixed-width
 * "yyyyMMdd HH:mm:ss" text, so comparing the strings compares the times. Sessions without a
 * TIME go last.
 */
public class MessageComparator implements Comparator<TSession2> {

    @Override
    public int compare(TSession2 lhs, TSession2 rhs) {
        String lhsTime = lhs.getTIME();
        String rhsTime = rhs.getTIME();
        if (lhsTime == null) {
            return rhsTime == null ? 0 : 1;
        }
        if (rhsTime == null) {
            return -1;
        }
        return rhsTime.compareTo(lhsTime);
    }
}
