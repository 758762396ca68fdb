/*
 * Sends a videoroom join request, as publisher or subscriber, and picks the next state from the
 * reply. A reply with a jsep leads to StateStart_acceptRemote and a CMD_CREATE_REMOTE_PC request
 * that carries the remote SessionDescription. A reply with no jsep and no error code leads to
 * StateConfig and CMD_CREATE_OFFER. In both cases handleData waits, and handleAsyncParam later
 * fills the waiting next state with the JSON the caller returns and advances. Error code 436 goes
 * through StateKickSelf, which joins again after the kick.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class StateJoin extends JanusBaseState {
    /**
     * Static, so one value is shared by every join, and it is read when the request body is built,
     * not when the state is created.
     */
    public static boolean videoGranted;
    private int userId;
    private boolean isPublisher;
    private JanusPublisherBean publisherBean;

    public StateJoin(boolean isPublisher, long userId, JanusPublisherBean bean) {
        super("message", null);
        this.isPublisher = isPublisher;
        this.publisherBean = bean;
        this.userId = (int) userId;
    }

    @Override
    protected void convertJanusJSON(JSONObject janusJson) throws Exception {
        try {
            // putOpt skips null values, so a null nickName or feedId leaves that key out. The
            // second room put replaces the first, so room carries meetId and roomId goes in
            // sub_room.
            JSONObject body = new JSONObject();
            body.putOpt("request", "join");
            body.putOpt("room", publisherBean.roomId);
            body.putOpt("room", publisherBean.meetId);
            body.putOpt("sub_room", publisherBean.roomId);
            body.putOpt("close_pc", false);
            if (isPublisher) {
                body.putOpt("id", userId);
                body.putOpt("ptype", "publisher");
                body.putOpt("display", publisherBean.nickName);
            } else {
                body.putOpt("ptype", "subscriber");
                body.putOpt("feed", publisherBean.feedId);
            }

            body.putOpt("videoHasDevice", true);
            body.putOpt("videoPermitted", videoGranted);
            body.putOpt("videoForceMuted", false);

            janusJson.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject msgJson) throws Exception {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        printe("-----------join: " + msgJson);
        resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        // When checkData rejects the message, the result stays KEEP.
        if (checkData(msgJson)) {
            JSONObject jsep = msgJson.optJSONObject("jsep");
            if (null != jsep) {
                try {
                    // A missing plugindata or data raises a NullPointerException that is caught
                    // here, so the SDP is still handled and nickName keeps its old value.
                    publisherBean.nickName = msgJson.optJSONObject("plugindata").optJSONObject("data").optString("display", "--");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String type = jsep.optString("type");
                String sdp = jsep.optString("sdp");
                SessionDescription.Type sdpType = SessionDescription.Type.fromCanonicalForm(type);
                SessionDescription sessionDescription = new SessionDescription(sdpType, sdp);
                StateStart_acceptRemote setRemote = new StateStart_acceptRemote();
                setRemote.setBaseValue(this);
                setNextState(setRemote);
                getInputParam(CMD_CREATE_REMOTE_PC, sessionDescription);
            } else {
                try {
                    // -10 marks a reply with no error_code. A missing plugindata or data throws,
                    // is caught below, and also falls through to creating an offer.
                    int errCode = msgJson.optJSONObject("plugindata").optJSONObject("data").optInt("error_code", -10);
                    if (-10 != errCode) {
                        printe("------state join error ------ " + errCode);
                        // Example: error_code 436 builds a StateKickSelf from this join's own
                        // role, user id and bean, and returns NEXT at once without waiting for
                        // input.
                        if (436 == errCode) {
                            // kick the existing session of this user, then join again
                            StateKickSelf kickSelf = new StateKickSelf(isPublisher, userId, publisherBean);
                            kickSelf.setBaseValue(this);
                            setNextState(kickSelf);
                            resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
                            return resultBean;
                        } else if (428 == errCode) {
                            resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
                            return resultBean;
                        } else {
                            resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_ERROR;
                            resultBean.outputObj = msgJson.optJSONObject("plugindata").optJSONObject("data").optString("error");
                            return resultBean;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StateConfig createOffer = new StateConfig();
                createOffer.isPublisher = isPublisher;
                createOffer.setBaseValue(this);
                setNextState(createOffer);
                getInputParam(CMD_CREATE_OFFER);
            }
            // Reached only after one of the two requests to the caller, so the machine waits for
            // handleAsyncParam.
            resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_WAIT_RESULT;
        }
        return resultBean;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        JanusBaseState nextState = getNextState();
        // The two checks are independent. If the next state is of neither type, or the command or
        // its two JSONObject params do not match, the bean is returned with its code untouched.
        if (nextState instanceof StateConfig) {
            if (CMD_CREATE_OFFER.equals(inputParamBean.param)) {
                if (null != inputParamBean.param1 && inputParamBean.param1 instanceof JSONObject
                        && null != inputParamBean.param2 && inputParamBean.param2 instanceof JSONObject) {
                    StateConfig createOffer = (StateConfig) nextState;
                    // param1 and param2 are stored, in that order, as the next state's config and
                    // jsep.
                    createOffer.config = (JSONObject) inputParamBean.param1;
                    createOffer.jsep = (JSONObject) inputParamBean.param2;
                    resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
                }
            }
        }
        if (nextState instanceof StateStart_acceptRemote) {
            if (CMD_CREATE_REMOTE_PC.equals(inputParamBean.param)) {
                if (null != inputParamBean.param1 && inputParamBean.param1 instanceof JSONObject
                        && null != inputParamBean.param2 && inputParamBean.param2 instanceof JSONObject) {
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
