/*
 * Report of kind log holding a level and a message, both fixed once constructed.
 */
package com.obtania.forummaoyt.meet.report;

public class LogReportBean extends BaseReportBean {
    public final String level, log;

    public LogReportBean(String level, String log) {
        this.level    = level;
        this.log      = log;
    }

    @Override
    protected String getCmd() {
        return "log";
    }
}
