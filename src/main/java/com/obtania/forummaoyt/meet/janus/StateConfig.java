/*
 * Sends a "message" request with config as body and jsep, then waits for the remote SDP in the
 * reply. handleData turns the reply's jsep into a SessionDescription, emits a command for it and
 * sets canGoNext. handleAsyncParam routes each incoming candidate to the following StateTrickle,
 * either queued there or set as its current candidate once canGoNext is true.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * 异步到达的candidate在remote SDP处理之前先缓存，
 * 保证在remote SDP设置后再进入trickle状态
 */
public class StateConfig extends JanusBaseState {

    /**
     * Must be set before getJanusJSON; with org.json, putting a null value removes the key instead
     * of sending it.
     */
    public JSONObject config;
    public JSONObject jsep;
    /**
     * Becomes true once the SDP reply has been handled; until then, asynchronous candidates are
     * queued.
     */
    public boolean canGoNext = false;
    /**
     * Selects CMD_SET_REMOTE_SDP when true and CMD_CREATE_REMOTE_PC when false.
     */
    public boolean isPublisher = true;
    
    public StateConfig() {
        super("message", new StateTrickle());
    }

    @Override
    protected void convertJanusJSON(JSONObject jo) throws Exception {
        jo.put("body", config);
        jo.put("jsep", jsep);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject joBody) {
        HandleDataResultBean outputBean = new HandleDataResultBean();
        // KEEP is the default, so replies that fail checkData leave the state unchanged.
        outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        if (checkData(joBody)) {
            String type = joBody.optJSONObject("jsep").optString("type");
            String sdp = joBody.optJSONObject("jsep").optString("sdp");

            SessionDescription.Type offerType = SessionDescription.Type.fromCanonicalForm(type);
            SessionDescription sdpDesc = new SessionDescription(offerType, sdp);

            getInputParam(isPublisher ? CMD_SET_REMOTE_SDP : CMD_CREATE_REMOTE_PC, sdpDesc);

            canGoNext = true;
            JanusBaseState nextState = getNextState();
            nextState.setBaseValue(this);
            // If candidates were already queued, the machine moves to trickle now; otherwise it
            // waits for a result first.
            if (nextState instanceof StateTrickle && ((StateTrickle) nextState).hasCachedCandidate()) {
                outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
            } else {
                outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_WAIT_RESULT;
            }
        }

        return outputBean;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean input) {
        HandleDataResultBean outputBean = new HandleDataResultBean();
        outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        JanusBaseState state = getNextState();
        // Input is ignored unless the next state is a StateTrickle and param1 is a JSONObject.
        if (state instanceof StateTrickle && input.param1 instanceof JSONObject) {
            // After the SDP, the candidate becomes the trickle state's candidate and the machine
            // advances; before it, the candidate is queued with addCandidate.
            if (canGoNext) {
                ((StateTrickle) state).candidate = (JSONObject)input.param1;
                state = getNextState();
                state.setBaseValue(this);
                outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
            } else {
                ((StateTrickle) state).addCandidate((JSONObject)input.param1);
            }
        }
        return outputBean;
    }
}
