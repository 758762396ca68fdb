/*
 * Trickle state that also answers a server offer. It turns the offer's SDP into a
 * SessionDescription, sets a new StateStart_acceptRemote as next state, asks the caller for
 * CMD_CREATE_REMOTE_PC and waits. handleAsyncParam then either takes a new candidate on
 * CMD_SET_REMOTE_SDP and asks for it to be resent, or, on CMD_CREATE_REMOTE_PC, fills the waiting
 * accept state with the returned body and jsep and advances.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class StateTrickle_backup extends JanusBaseState {
    public JSONObject candidate;

    public StateTrickle_backup() {
        super("trickle", null);
    }

    @Override
    protected void convertJanusJSON(JSONObject janusJson) throws Exception {
        // putOpt leaves the candidate key out when candidate is null, and nothing here checks it.
        janusJson.putOpt("candidate", candidate);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject msgJson) {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        JSONObject remoteJSEP = msgJson.optJSONObject("jsep");
        if (null != remoteJSEP
                && "offer".equals(remoteJSEP.optString("type", "").toLowerCase())) {
            // A missing sdp becomes an empty string, and the type is always offer, matching the
            // check above.
            String sdp = remoteJSEP.optString("sdp", "");
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm("offer");
            SessionDescription sessionDescription = new SessionDescription(type, sdp);
            StateStart_acceptRemote setRemote = new StateStart_acceptRemote();
            setRemote.setBaseValue(this);
            setNextState(setRemote);
            getInputParam(CMD_CREATE_REMOTE_PC, sessionDescription);
            resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_WAIT_RESULT;
        } else {
            printe("---### ignore data ###--- " + msgJson);
            resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        }
        return resultBean;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        if (CMD_SET_REMOTE_SDP.equals(inputParamBean.param)) {
            if (null != inputParamBean.param1
                    && inputParamBean.param1 instanceof JSONObject) {
                candidate = (JSONObject) inputParamBean.param1;
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
                getInputParam(CMD_RESEND_CANDIDATE);
            }
        } else if (CMD_CREATE_REMOTE_PC.equals(inputParamBean.param)) {
            // Advances only when the next state set in handleData is still the accept state and
            // both params are JSONObjects; otherwise the bean's code is left untouched.
            JanusBaseState nextState = getNextState();
            if (nextState instanceof StateStart_acceptRemote) {
                if (null != inputParamBean.param1
                        && null != inputParamBean.param2
                        && inputParamBean.param1 instanceof JSONObject
                        && inputParamBean.param2 instanceof JSONObject) {
                    StateStart_acceptRemote acceptRemote = (StateStart_acceptRemote) nextState;
                    acceptRemote.body = (JSONObject) inputParamBean.param1;
                    acceptRemote.jsep = (JSONObject) inputParamBean.param2;
                    resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
                }
            }
        }
        return resultBean;
    }
}
