/*
 * Sends the body and jsep that the previous state filled in, then waits for the connection to come
 * up before trickling ICE candidates. Its next state is a new StateTrickle. When plugin data
 * reports started ok, or a webrtcup event arrives, the trickle state takes this state's base
 * values, but the result stays KEEP. The machine advances only once handleAsyncParam receives a
 * candidate.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import org.json.JSONObject;

public class StateStart_acceptRemote extends JanusBaseState {
    /**
     * Both are set by the previous state's handleAsyncParam before this request is built.
     */
    public JSONObject body;
    public JSONObject jsep;

    public StateStart_acceptRemote() {
        super("message", new StateTrickle());
    }

    @Override
    protected void convertJanusJSON(JSONObject janusJson) throws Exception {
        janusJson.put("body", body);
        janusJson.put("jsep", jsep);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject msgJson) throws Exception {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        try {
            // optString gives an empty string when started is missing, so toLowerCase cannot fail,
            // but a missing plugindata or data throws and lands in the catch.
            String start = msgJson.optJSONObject("plugindata").optJSONObject("data").optString("started").toLowerCase();
            if ("ok".equals(start)) {
                getNextState().setBaseValue(this);
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
            }
        } catch (Exception e) {
            // messages without plugin data: accept a "webrtcup" event instead
            if ("webrtcup".equals(msgJson.optString("janus", "").toLowerCase())) {
                getNextState().setBaseValue(this);
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
            } else {
                e.printStackTrace();
            }
        }
        return resultBean;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        printe("-------StateStart_acceptRemote async-------");
        HandleDataResultBean resultBean = new HandleDataResultBean();
        resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        JanusBaseState nextState = getNextState();
        if (nextState instanceof StateTrickle) {
            // The command name is not checked, so any JSONObject in param1 is taken as the
            // candidate.
            if (null != inputParamBean.param1
                    && inputParamBean.param1 instanceof JSONObject) {
                StateTrickle trickle = (StateTrickle) nextState;
                trickle.candidate = (JSONObject) inputParamBean.param1;
                getNextState().setBaseValue(this);
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
            }
        }
        return resultBean;
    }
}
