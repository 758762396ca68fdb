/*
 * isOk holds only when error equals success; null or any other text means failure.
 */
package com.obtania.forummaoyt.meet.report;

import java.io.Serializable;

public class ReportResponse implements Serializable {

    public String error = null;

    public boolean isOk() {
        return "success".equals(error);
    }
}
