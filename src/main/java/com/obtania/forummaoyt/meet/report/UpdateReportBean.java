/*
 * One shared instance records update check state; reset puts httpOK back to false and both version
 * strings back to --.
 */
package com.obtania.forummaoyt.meet.report;

import java.io.Serializable;

public class UpdateReportBean implements Serializable {
    public static final UpdateReportBean updateReportBean = new UpdateReportBean();

    public boolean httpOK = false;
    public String newVersionStr = "--", newVersionStrFromIM = "--";

    public void reset(){
        httpOK = false;
        newVersionStr = "--";
        newVersionStrFromIM = "--";
    }
}
