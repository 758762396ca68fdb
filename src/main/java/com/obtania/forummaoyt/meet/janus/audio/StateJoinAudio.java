/*
 * Sends the audiobridge join request and branches on the reply. If the reply carries jsep, the
 * server is offering media: the state switches to a remote-accepting state and requests a
 * receiving peer. On a plain success it requests a local offer and switches to the configure state
 * instead. Error codes 436 and 490 route to a kick-self state that rejoins afterwards, and other
 * errors end the flow. handleAsyncParam then fills the chosen next state with the body and jsep
 * returned for that request and advances.
 */
package com.obtania.forummaoyt.meet.janus.audio;

import com.obtania.forummaoyt.meet.janus.JanusBaseState;
import com.obtania.forummaoyt.meet.janus.StateStart_acceptRemote;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class StateJoinAudio extends JanusBaseState {
    /**
     * These are process-wide flags. A join reports audio as permitted only when the device is idle
     * and permission was granted.
     */
    public static boolean audioDeviceIdle = true;
    public static boolean audioGranted = false;
    /**
     * Narrowed from long in the constructor, so ids beyond the int range wrap.
     */
    private int userId;
    private JanusPublisherBean publisherBean = null;

    public StateJoinAudio(long userId, JanusPublisherBean publisherBean) {
        // No next state is fixed here; handleData installs one based on the server's reply.
        super("message", null);
        this.publisherBean = publisherBean;
        this.userId = (int) userId;

        // Clears participant text left by a previous join, so the trickle state does not report
        // stale link quality.
        StateTrickleAudio.cacheLinkQualityString = null;
    }

    @Override
    protected void convertJanusJSON(JSONObject janusObject) throws Exception {
        try {
            JSONObject body = new JSONObject();
            body.putOpt("request", "join");
            body.putOpt("room", this.publisherBean.roomId);
            body.putOpt("id", userId);
            body.putOpt("display", publisherBean.nickName);
            body.putOpt("audioHasDevice", true);
            body.putOpt("audioPermitted", audioDeviceIdle && audioGranted);
            body.putOpt("audioForceMuted", false);
            body.putOpt("volume", 100);

            janusObject.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject janusObject) throws Exception {
        HandleDataResultBean result = new HandleDataResultBean();

        printe("-----------join: " + janusObject);

        result.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        if (checkData(janusObject)) {
            JSONObject responseJanusObject = janusObject.optJSONObject("jsep");
            if (responseJanusObject != null) {
                // 返回的有jsep节点
                try {
                    // The nick name falls back to "--" when display is absent. A missing
                    // plugindata throws NullPointerException, which is caught so the SDP is still
                    // processed.
                    publisherBean.nickName = janusObject.optJSONObject("plugindata").optJSONObject("data").optString("display", "--");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String type = responseJanusObject.optString("type");
                String sdp = responseJanusObject.optString("sdp");
                SessionDescription.Type desType = SessionDescription.Type.fromCanonicalForm(type);
                SessionDescription des = new SessionDescription(desType, sdp);

                // 创建并配置接收端的Peer
                StateStart_acceptRemote nextState = new StateStart_acceptRemote();
                // The next state is installed before the request is raised, so handleAsyncParam
                // recognises it when the CMD_CREATE_REMOTE_PC result comes back.
                nextState.setBaseValue(this);
                setNextState(nextState);
                getInputParam(CMD_CREATE_REMOTE_PC, des, true);

                result.resultCode = HandleDataResultBean.HANDLE_RESULT_WAIT_RESULT;
            } else {
                try {
                    // -10 is the default returned when error_code is absent, so it marks a reply
                    // without an error.
                    int errorCode = janusObject.optJSONObject("plugindata").optJSONObject("data").optInt("error_code", -10);
                    if (-10 != errorCode) {
                        printe("------state join error ------ " + errorCode);
                        // Codes 436 and 490 go to StateKickSelfAudio, which joins again after a
                        // successful kick. Any other code, for example 400, returns ERROR with the
                        // server's error text as outputObj.
                        if (436 == errorCode || 490 == errorCode) {
                            StateKickSelfAudio state = new StateKickSelfAudio(userId, publisherBean);
                            state.setBaseValue(this);
                            setNextState(state);
                            result.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
                        } else {
                            result.resultCode = HandleDataResultBean.HANDLE_RESULT_ERROR;
                            result.outputObj = janusObject.optJSONObject("plugindata").optJSONObject("data").optString("error");
                        }
                        // Returning here skips the offer step below in both error branches.
                        return result;
                    } else {
                        // Participant text is parked in a static for StateTrickleAudio to report
                        // on its first reply; it is null when the field is absent.
                        StateTrickleAudio.cacheLinkQualityString = janusObject.optJSONObject("plugindata").optJSONObject("data").optString("participants", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 创建并配置发送端的Peer
                StateConfigAudio nextState = new StateConfigAudio();
                // Same ordering as the remote branch: the configure state must be next before the
                // CMD_CREATE_OFFER result arrives.
                nextState.setBaseValue(this);
                setNextState(nextState);
                getInputParam(CMD_CREATE_OFFER, true);

                result.resultCode = HandleDataResultBean.HANDLE_RESULT_WAIT_RESULT;
            }
        }

        return result;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        HandleDataResultBean resultBean = new HandleDataResultBean();

        JanusBaseState nextState = getNextState();

        // Each branch checks both the installed next state and the command name, so a result meant
        // for the other path is ignored. Both payloads must be JSONObjects, or resultCode stays at
        // its default.
        if (nextState instanceof StateConfigAudio) {
            if (CMD_CREATE_OFFER.equals(inputParamBean.param)) {
                if (inputParamBean.param1 instanceof JSONObject
                        && inputParamBean.param2 instanceof JSONObject) {

                    ((StateConfigAudio)nextState).config = (JSONObject) inputParamBean.param1;
                    ((StateConfigAudio)nextState).jsep = (JSONObject) inputParamBean.param2;

                    resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
                }
            }
        }

        if (nextState instanceof StateStart_acceptRemote) {
            if (CMD_CREATE_REMOTE_PC.equals(inputParamBean.param)) {
                if (inputParamBean.param1 instanceof JSONObject
                        && inputParamBean.param2 instanceof JSONObject) {

                    ((StateStart_acceptRemote)nextState).body = (JSONObject) inputParamBean.param1;
                    ((StateStart_acceptRemote)nextState).jsep = (JSONObject) inputParamBean.param2;

                    resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
                }
            }
        }

        return resultBean;
    }
}
