/*
 * Sends a kick request for this user in the bean's room. Once the server answers success, it moves
 * on to a fresh StateJoin built from the same role, user id and bean, so the join is tried again.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;

import org.json.JSONException;
import org.json.JSONObject;

public class StateKickSelf extends JanusBaseState {
    private int userId;
    private int roomId = 0;

    public StateKickSelf(boolean isPublisher, long userId, JanusPublisherBean bean) {
        super("message", new StateJoin(isPublisher, userId, bean));
        this.userId = (int) userId;
        // Read once here, so later changes to bean.roomId do not reach the kick request.
        this.roomId = (int) bean.roomId;
    }

    @Override
    protected void convertJanusJSON(JSONObject janusJson) throws Exception {
        try {
            JSONObject body = new JSONObject();
            body.put("request", "kick");
            body.put("secret", "<janus-room-secret>");
            body.put("room", roomId);
            body.put("id", this.userId);

            janusJson.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject msgJson) throws Exception {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        if (checkData(msgJson)) {
            // Any other reply, or one that checkData rejects, leaves the result code untouched, so
            // the state does not advance.
            if ("success".equals(msgJson.optString("janus"))) {
                getNextState().setBaseValue(this);
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
            }
        }
        return resultBean;
    }
}
