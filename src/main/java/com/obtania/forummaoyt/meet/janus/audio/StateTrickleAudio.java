/*
 * Sends ICE candidates on the audio handle and then remains as the listener for that handle's
 * events. Candidates queued by StateConfigAudio before the remote answer become one trickle
 * message each through getAllCacheCandidate, which swaps the current candidate to reuse one
 * builder. Incoming replies are turned into CMD_JANUS_EVENT calls for hangup, link quality,
 * talking, stopped-talking and media-receiving changes. handleData returns KEEP in all cases.
 */
package com.obtania.forummaoyt.meet.janus.audio;

import com.obtania.forummaoyt.meet.janus.JanusBaseState;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StateTrickleAudio extends JanusBaseState {
    /**
     * Filled only while StateConfigAudio waits for the remote answer, and emptied only by
     * clearCacheCandidate.
     */
    private final List<JSONObject> cacheCandidates = new ArrayList<>();
    public JSONObject candidate;
    /**
     * Static so that StateJoinAudio can leave participant text before this state exists. It is
     * reported on the first reply handled here and then nulled.
     */
    public static String cacheLinkQualityString = null;

    public StateTrickleAudio() {
        super("trickle", null);
    }


    public void addCandidate(JSONObject jsonObject) {
        cacheCandidates.add(jsonObject);
    }

    public boolean hasCachedCandidate() {
        return cacheCandidates.size() > 0;
    }

    public List<String> getAllCacheCandidate() {
        // candidate is swapped per entry so that each message built through convertJanusJSON
        // carries that entry, and the original is restored afterwards. Three cached entries give
        // three JSON strings, with candidate unchanged on return.
        JSONObject temp = candidate;

        List<String> result = new ArrayList<>();
        for (JSONObject each : cacheCandidates) {
            printe("-----------pack candidate");
            candidate = each;
            result.add(getJanusJSON());
        }

        printe("-----------candidate list: " + result);
        candidate = temp;
        return result;
    }

    public void clearCacheCandidate() {
        cacheCandidates.clear();
    }


    @Override
    protected void convertJanusJSON(JSONObject janusObject) throws Exception {
        // A null or empty candidate throws instead of producing a trickle without one.
        if (candidate == null || candidate.length() <= 0) {
            throw new IllegalArgumentException("candidate is null");
        }
        janusObject.putOpt("candidate", candidate);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject janusObject) throws Exception {
        HandleDataResultBean result = new HandleDataResultBean();

        if (cacheLinkQualityString != null && cacheLinkQualityString.length() > 0) {
            getInputParam(CMD_JANUS_EVENT, "netQuality", cacheLinkQualityString);
            cacheLinkQualityString = null;
        }

        janusObject.optJSONObject("jsep");

        // The janus field is lower-cased so that "HANGUP" and "hangup" both match.
        String callback = janusObject.optString("janus", "").toLowerCase();
        if ("hangup".equals(callback)) {
            // 音频服务端挂断，通知上层
            result.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
            getInputParam(CMD_JANUS_EVENT, janusObject);
        } else {
            try {
                // Replies without plugindata or data throw NullPointerException here, and the
                // catch below then checks them as possible media-state messages.
                JSONObject plugin = janusObject.optJSONObject("plugindata").optJSONObject("data");
                String responseType = plugin.optString("audiobridge", "");
                if ("link".equalsIgnoreCase(responseType)) {
                    String linkInfo = plugin.optString("participants", "");
                    if (linkInfo != null && linkInfo.length() > 0) {
                        getInputParam(CMD_JANUS_EVENT, "netQuality", linkInfo);
                    }
                }else if ("talking".equalsIgnoreCase(responseType) ||
                        "stopped-talking".equalsIgnoreCase(responseType)) {
                    long roomId = plugin.optLong("room", -1L);
                    long id =plugin.optLong("id", -1L);
                    // Both ids must be positive; the -1 defaults drop events that lack either
                    // field.
                    if (roomId > 0 && id > 0) {
                        getInputParam(CMD_JANUS_EVENT, responseType, roomId, id);
                    }
                }
            } catch (Exception e) {
                // A media message with receiving true resets the loss counter; with false it
                // increments the counter and raises tipAudioLoss.
                if ("media".equalsIgnoreCase(janusObject.optString("media", "")) &&
                        janusObject.has("receiving")) { // getMedia
                    if (janusObject.optBoolean("receiving", true)) {
                        audioLossCount = 0;
                    } else if (++audioLossCount > 0) {
                        // 已收不到音频
                        getInputParam(CMD_JANUS_EVENT, "tipAudioLoss");
                    }
                } else {
                    printe("---### ignore data ###--- " + janusObject);
                }
            }
            result.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        }

        return result;
    }

    /**
     * Static, so the count is shared by all instances and persists until resetAudioLossState is
     * called.
     */
    private static int audioLossCount = 0;

    public static void resetAudioLossState() {
        audioLossCount = 0;
    }

    public static int getAudioLossCount() {
        return audioLossCount;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        HandleDataResultBean resultBean = new HandleDataResultBean();

        // Any of these three results now carries a fresh candidate. It replaces the current one,
        // CMD_RESEND_CANDIDATE is raised, and the state stays here.
        if (CMD_SET_REMOTE_SDP.equals(inputParamBean.param) ||
                CMD_CREATE_REMOTE_PC.equals(inputParamBean.param) ||
                CMD_CREATE_OFFER.equals(inputParamBean.param)) {

            if (inputParamBean.param1 instanceof JSONObject) {
                candidate = (JSONObject) inputParamBean.param1;
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
                getInputParam(CMD_RESEND_CANDIDATE);
            }
        }

        return resultBean;
    }
}
