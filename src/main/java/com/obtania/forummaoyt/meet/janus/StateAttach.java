/*
 * Sends the "attach" request for the videoroom plugin, tagged with the meet id. On a matching
 * reply it passes the new plugin handle id, with this state's session and feed ids, to the
 * StateJoin built in the constructor.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;

import org.json.JSONObject;

public class StateAttach extends JanusBaseState {

    public static final String CMD = "attach";
    private String meetId = "0";
    public StateAttach(boolean isPublisher, long sessionId, long meetId, JanusPublisherBean publisherBean) {
        super(CMD, new StateJoin(isPublisher, sessionId, publisherBean));
        // Kept as text for opaque_id; e.g. meetId 1234 gives {"meetId":1234}.
        this.meetId = meetId + "";
    }

    @Override
    protected void convertJanusJSON(JSONObject jo) throws Exception {
        jo.put("plugin", "janus.plugin.videoroom");
        jo.put("opaque_id", "{\"meetId\":"+meetId+"}");
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject joBody) throws Exception {
        HandleDataResultBean outputBean = new HandleDataResultBean();
        if (checkData(joBody)) {
            JSONObject joData = joBody.optJSONObject("data");
            // The handle id is read as text and parsed into a long below.
            String handleId = joData.optString("id");
            JanusBaseState nextState = getNextState();
            if (null != nextState) {
                // Assigned field by field, because setBaseValue would copy this state's handleId
                // instead of the one in the reply.
                nextState.sessionId = this.sessionId;
                nextState.handleId = Long.parseLong(handleId);
                nextState.feedId = this.feedId;
            }
            outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
        }
        return outputBean;
    }
}
