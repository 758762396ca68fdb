/*
 * Sends a videoroom create request inside a "message" body, using room settings from public
 * fields. On a matching reply it moves to a publisher StateJoin and copies the session, handle and
 * feed ids forward.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;

import org.json.JSONObject;

public class StateCreateRoom extends JanusBaseState {

    public static final String CMD = "message";
    /**
     * These fields are read when getJanusJSON runs, so change them before building the request.
     */
    public int createRoomId = 0;
    public int memberLimit = 20;
    public int bitrate = 256000;
    /**
     * Sent as one comma-separated value under "videocodec".
     */
    public String codec = "vp8,h264,vp9";
    
    public StateCreateRoom(long sessionId, JanusPublisherBean publisherBean) {
        super(CMD, new StateJoin(true, sessionId, publisherBean));
    }

    @Override
    protected void convertJanusJSON(JSONObject jo) throws Exception {
        JSONObject joBody = new JSONObject();
        joBody.put("request", "create");
        joBody.put("room", createRoomId);
        joBody.put("publishers", memberLimit);
        joBody.put("bitrate", bitrate);
        joBody.put("videocodec", codec);
        jo.put("body", joBody);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject joBody) throws Exception {
        HandleDataResultBean outputBean = new HandleDataResultBean();
        // The reply is checked only by checkData; nothing such as a room id is read from it.
        if (checkData(joBody)) {
            JanusBaseState nextState = getNextState();
            if (null != nextState) {
                nextState.setBaseValue(this);
            }
            outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
        }
        return outputBean;
    }
}
