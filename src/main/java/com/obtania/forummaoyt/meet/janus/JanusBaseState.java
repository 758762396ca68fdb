/*
 * Base for each step of a Janus request sequence driven by a generic state machine. Each state
 * holds its request verb (stateName) and the state that follows it. getJanusJSON builds the
 * outgoing request from shared fields plus subclass additions. handleData filters replies: acks
 * keep the state waiting, and OK JSON input goes to the subclass handler. Session, handle and feed
 * ids pass from one state to the next through setBaseValue or direct assignment.
 */
package com.obtania.forummaoyt.meet.janus;

import android.util.Log;

import com.obtania.forummaoyt.meet.janus.statemachine.AbstractState;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;
import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;

import org.json.JSONObject;

public abstract class JanusBaseState extends AbstractState<JanusBaseState> {

    public static final String CMD_SET_REMOTE_SDP = "cmd_set_remote_sdp";
    public static final String CMD_CREATE_REMOTE_PC = "cmd_create_remote_pc";
    public static final String CMD_CREATE_OFFER = "cmd_create_offer";
    public static final String CMD_RESEND_CANDIDATE = "cmd_resend_candidate";
    public static final String CMD_JANUS_EVENT = "cmd_janus_event";
    public static final String CMD_REATTACH_PLUGIN = "cmd_reattach_plugin";
    /**
     * One object is reused across calls, so keys from an earlier build stay unless overwritten;
     * toString shows the last request built.
     */
    private final JSONObject jsonObject = new JSONObject();
    public String transaction;
    public long sessionId = 0;
    public long handleId = 0;
    public long feedId = 0;
    public JanusBaseState(String stateName, JanusBaseState nextState) {
        super(stateName, nextState);
        // Initial id, replaced every time getJanusJSON runs.
        transaction = RandomUtils.randomString(12);
    }

    public String getTransactionId() {
        return transaction;
    }

    public String getJanusJSON() {
        try {
            jsonObject.put("janus", stateName);
            // A fresh 12-character transaction for every request, so checkData accepts only
            // replies to the most recently built request.
            transaction = RandomUtils.randomString(12);
            jsonObject.put("transaction", transaction);
            // Zero means "not known yet", so the key is left out rather than sent as 0; once
            // written, it stays in the reused object.
            if (0 != sessionId) {
                jsonObject.put("session_id", sessionId);
            }
            if (0 != handleId) {
                jsonObject.put("handle_id", handleId);
            }
            // Subclass keys are added last and may overwrite the common ones.
            convertJanusJSON(jsonObject);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including one thrown by convertJanusJSON, yields an empty string.
        return "";
    }

    /**
     * Copies only the three ids; the transaction is not copied, and a null argument does nothing.
     */
    public void setBaseValue(JanusBaseState state) {
        if (null != state) {
            this.sessionId = state.sessionId;
            this.handleId = state.handleId;
            this.feedId = state.feedId;
        }
    }

    protected abstract void convertJanusJSON(JSONObject jsonObject) throws Exception;

    @Override
    protected final HandleDataResultBean handleData(InputParamBean input) throws Exception {
        HandleDataResultBean outputBean = new HandleDataResultBean();
        // Input not in the OK state or not a JSONObject returns a fresh bean with its default
        // result code.
        if (InputParamBean.PARAM_STATE_OK == input.paramState && input.param instanceof JSONObject) {
            JSONObject joBody = (JSONObject) input.param;
            // An "ack" reply only keeps this state waiting for the real answer.
            if (isACK(joBody)) {
                outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
                return outputBean;
            }
            return handleData(joBody);
        }
        return outputBean;
    }

    protected abstract HandleDataResultBean handleData(JSONObject joBody) throws Exception;

    private boolean isACK(JSONObject joBody) {
        if ("ack".equals(joBody.optString("janus"))) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only "success" or "event" replies whose transaction matches the current one; if
     * session_id is present it must parse and equal this.sessionId, e.g. sessionId 42 rejects a
     * reply with "43". A missing session_id passes.
     */
    protected boolean checkData(JSONObject joBody) {
        String janus = joBody.optString("janus");
        if (!"success".equals(janus) && !"event".equals(janus)) {
            return false;
        }
        String transaction = joBody.optString("transaction");
        if (getTransactionId().equals(transaction)) {
            String session = joBody.optString("session_id", null);
            if (null != session) {
                try {
                    if (this.sessionId != Long.parseLong(session)) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected String getDescription() {
        return stateName;
    }

    protected void printe(String msg) {
        Log.e("JanusBaseState", "---state<" + stateName + ">: " + msg + "---");
    }

    @Override
    public String toString() {
        String jsonStr = "toString error";
        try {
            jsonStr = jsonObject.toString();
        } catch (Exception e) {

        }
        return getClass().getSimpleName() + "{" +
                "jsonObject=" + jsonStr +
                ", feedId=" + feedId +
                ", handleId=" + handleId +
                ", sessionId=" + sessionId +
                ", transaction='" + transaction + '\'' +
                '}';
    }
}
