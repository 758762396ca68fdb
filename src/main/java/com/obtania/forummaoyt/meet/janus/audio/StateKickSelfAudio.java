/*
 * Sends an audiobridge kick request for this user's id in the publisher's room. On a success reply
 * it advances to a fresh join state built in the constructor. StateJoinAudio switches to it when a
 * join fails with code 436 or 490, so the user is removed and then joins again.
 */
package com.obtania.forummaoyt.meet.janus.audio;

import com.obtania.forummaoyt.meet.janus.JanusBaseState;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;

import org.json.JSONException;
import org.json.JSONObject;

public class StateKickSelfAudio extends JanusBaseState {
    private int roomId = 0;
    private int userId;

    public StateKickSelfAudio(long userId, JanusPublisherBean publisherBean) {
        super("message", new StateJoinAudio(userId, publisherBean));
        this.userId = (int) userId;
        // Both ids are narrowed from long to int, so values past the int range wrap.
        roomId = (int) publisherBean.roomId;
    }

    @Override
    protected void convertJanusJSON(JSONObject janusObject) throws Exception {
        try {
            JSONObject body = new JSONObject();
            body.put("request", "kick");
            body.put("secret", "YOUR_ROOM_SECRET");
            body.put("room", roomId);
            body.put("id", userId);
            janusObject.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject janusObject) throws Exception {
        HandleDataResultBean result = new HandleDataResultBean();
        if (checkData(janusObject)) {
            String type = janusObject.optString("janus");
            // Only a top-level janus value of "success" advances; other replies that pass
            // checkData leave resultCode at its default and the state stays.
            if ("success".equals(type)) {
                getNextState().setBaseValue(this);
                result.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
            }
        }
        return result;
    }


}
