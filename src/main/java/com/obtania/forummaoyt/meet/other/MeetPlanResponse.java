/*
 * Holds the meeting-plan reply: status code, message, source type and the planned meetings, each
 * with time, serial id, booking count and whether the user has booked.
 */
package com.obtania.forummaoyt.meet.other;

import java.io.Serializable;
import java.util.List;

/**
 * 会议计划
 */
public class MeetPlanResponse implements Serializable {

    public String code = "";
    public String msg = "";
    public String src_type = "";

    public List<MeetPlanBean> meetings = null;

    public static class MeetPlanBean implements Serializable {
        public String plan_time = "";//会议时间
        public long serial_id;//会议流水id
        public int intention_count = 0;//预约人数
        public boolean is_intention = false;//是否已经预约
    }

}
