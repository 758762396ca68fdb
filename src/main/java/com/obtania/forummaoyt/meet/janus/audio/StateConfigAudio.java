/*
 * Sends the configure message carrying the body and local SDP offer that the join step filled in,
 * then applies the server's answer as the remote description. Candidates reaching handleAsyncParam
 * before the answer are cached on the trickle state. After the answer, canGoNext lets each new
 * candidate move straight to trickling. On the answer, the state advances at once only if
 * candidates are already cached; otherwise it waits for the next asynchronous candidate.
 */
package com.obtania.forummaoyt.meet.janus.audio;

import com.obtania.forummaoyt.meet.janus.JanusBaseState;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class StateConfigAudio extends JanusBaseState {
    /**
     * config and jsep are set by StateJoinAudio.handleAsyncParam from the CMD_CREATE_OFFER result
     * before this state's request is built.
     */
    public JSONObject config;
    public JSONObject jsep;
    /**
     * Turns true once the remote answer is applied, and from then on decides that an incoming
     * candidate is sent rather than cached.
     */
    public boolean canGoNext = false;

    public StateConfigAudio() {
        super("message", new StateTrickleAudio());
    }


    @Override
    protected void convertJanusJSON(JSONObject janusObject) throws Exception {
        // 配置协商
        janusObject.put("body", config);
        janusObject.put("jsep", jsep);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject janusObject) {
        HandleDataResultBean result = new HandleDataResultBean();
        result.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;

        if (checkData(janusObject)) {
            // 到了这里就是配置成功
            String type = janusObject.optJSONObject("jsep").optString("type");
            String sdp = janusObject.optJSONObject("jsep").optString("sdp");
            // fromCanonicalForm expects the lower-case SDP type, such as "answer".
            SessionDescription.Type desType = SessionDescription.Type.fromCanonicalForm(type);
            SessionDescription des = new SessionDescription(desType, sdp);

            //通知上层设置远端SDP
            getInputParam(CMD_SET_REMOTE_SDP, des);
            canGoNext = true;

            JanusBaseState nextState = getNextState();
            nextState.setBaseValue(this);
            // Cached candidates give something to trickle right away; without them WAIT_RESULT
            // holds here until handleAsyncParam delivers one.
            if (nextState instanceof StateTrickleAudio && ((StateTrickleAudio)nextState).hasCachedCandidate()) {
                result.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT; // 进入Trickle状态
            } else {
                result.resultCode = HandleDataResultBean.HANDLE_RESULT_WAIT_RESULT;
            }
        }

        return result;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;

        JanusBaseState nextState = getNextState();
        if (nextState instanceof StateTrickleAudio) {
            if (inputParamBean.param1 instanceof JSONObject) {
                // Before the answer, candidates are queued with addCandidate so none are lost; the
                // first candidate after it becomes the trickle state's current one and triggers
                // the move.
                if (canGoNext) {
                    ((StateTrickleAudio)nextState).candidate = (JSONObject) inputParamBean.param1;
                    getNextState().setBaseValue(this);
                    resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
                } else {
                    ((StateTrickleAudio)nextState).addCandidate((JSONObject) inputParamBean.param1);
                }
            }
        }

        return resultBean;
    }




}
