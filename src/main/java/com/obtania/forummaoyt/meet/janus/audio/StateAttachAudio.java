/*
 * Builds the attach request that binds a handle to the audiobridge plugin and tags it with the
 * meeting id. When a reply passes checkData, the handle id from data.id is copied onto the join
 * state, along with sessionId and feedId. That join state is built in the constructor with the
 * same user and publisher, so a successful attach hands off to joining the audio room.
 */
package com.obtania.forummaoyt.meet.janus.audio;

import com.obtania.forummaoyt.meet.janus.JanusBaseState;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;

import org.json.JSONObject;

public class StateAttachAudio extends JanusBaseState {
    public static final String CMD = "attach";

    /**
     * Kept as text because it is spliced directly into the opaque_id string.
     */
    private String meetId = "0";

    public StateAttachAudio(long userId, long meetId, JanusPublisherBean publisherBean) {
        super(CMD, new StateJoinAudio(userId, publisherBean));
        this.meetId = "" + meetId;
    }

    @Override
    protected void convertJanusJSON(JSONObject janusObject) throws Exception {
        janusObject.put("plugin", "janus.plugin.audiobridge");

        // opaque_id is a JSON string, not a nested object; meetId 42 gives {"meetId":42}.
        janusObject.put("opaque_id", "{\"meetId\":"+meetId+"}");
    }


    @Override
    protected HandleDataResultBean handleData(JSONObject janusObject) throws Exception {
        HandleDataResultBean result = new HandleDataResultBean();

        if (checkData(janusObject)) {
            String handleId = janusObject.optJSONObject("data").optString("id");

            JanusBaseState next = getNextState();
            if (next != null) {
                next.sessionId = sessionId;
                // If data.id is absent, optString yields an empty string and Long.parseLong throws
                // NumberFormatException, which leaves handleData through its throws clause.
                next.handleId = Long.parseLong(handleId);
                next.feedId = feedId;
            }

            result.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
        }

        return result;
    }




}
