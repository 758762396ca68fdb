/*
 * Sends trickle requests that carry one ICE candidate and watches later session events while the
 * call runs. Candidates that arrive early can be stored with addCandidate and later packed by
 * getAllCacheCandidate. handleData always keeps this state: hangups, network quality reports and
 * SDP error 465 are passed to the caller as CMD_JANUS_EVENT, and everything else is logged.
 * handleAsyncParam stores a new candidate and asks the caller to resend it.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StateTrickle extends JanusBaseState {
    private final List<JSONObject> cacheCandidates = new ArrayList<>();
    /**
     * The candidate placed in the next trickle request; it must be non-empty when the request is
     * built.
     */
    public JSONObject candidate;

    public StateTrickle() {
        super("trickle", null);
    }

    public void addCandidate(JSONObject candidate) {
        cacheCandidates.add(candidate);
    }

    public boolean hasCachedCandidate() {
        return cacheCandidates.size() > 0;
    }

    public List<String> getAllCacheCandidate() {
        List<String> list = new ArrayList<>();
        // pack each cached candidate into a trickle message, then restore the current one
        JSONObject tmp = candidate;
        // An empty cache gives an empty list, and the cache is not emptied here, which is
        // clearCacheCandidate's job.
        for (JSONObject obj : cacheCandidates) {
            printe("-----------pack candidate");
            candidate = obj;
            list.add(getJanusJSON());
        }
        printe("-----------candidate list: " + list);
        candidate = tmp;
        return list;
    }

    public void clearCacheCandidate() {
        cacheCandidates.clear();
    }

    @Override
    protected void convertJanusJSON(JSONObject janusJson) throws Exception {
        // Length zero means an object with no keys, so an empty candidate is rejected just like a
        // null one.
        if (null == candidate || candidate.length() <= 0) {
            throw new IllegalArgumentException("candidate is null");
        }
        janusJson.putOpt("candidate", candidate);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject msgJson) throws Exception {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        JSONObject remoteJSEP = msgJson.optJSONObject("jsep");
        if (null != remoteJSEP
                && "offer".equals(remoteJSEP.optString("type", "").toLowerCase())) {
            // An incoming offer is not acted on in this state.
            resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        } else {
            if ("hangup".equals(msgJson.optString("janus", "").toLowerCase())) {
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
                getInputParam(CMD_JANUS_EVENT, msgJson);
            } else {
                try {
                    JSONObject data = msgJson.optJSONObject("plugindata").optJSONObject("data");
                    // Example: data with quality 3 and id 42 sends netQuality, 3, 42. If either
                    // key is missing, the -1 default suppresses the event.
                    int quality = data.optInt("quality", -1);
                    long rid = data.optLong("id", -1);
                    if (-1 != rid && -1 != quality) {
                        getInputParam(CMD_JANUS_EVENT, "netQuality", quality, rid);
                    }
                } catch (Exception e) {
                    // Reached when plugindata or data is missing. Only an error reply with code
                    // 465 is forwarded, and that path returns at once.
                    if ("error".equals(msgJson.optString("janus", "").toLowerCase())) {
                        JSONObject error = msgJson.optJSONObject("error");
                        if (null != error) {
                            long errCode = error.optLong("code", -1);
                            if (465L == errCode) {
                                printe("-------video SDP error---------");
                                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
                                getInputParam(CMD_JANUS_EVENT, "SDPError", error);
                                return resultBean;
                            }
                        }
                    }

                    printe("---### ignore data ###--- " + msgJson);
                }
                // Every path of this method ends with KEEP, so a server message never advances
                // this state.
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
            }
        }
        return resultBean;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        if (CMD_SET_REMOTE_SDP.equals(inputParamBean.param)
                || CMD_CREATE_REMOTE_PC.equals(inputParamBean.param)
                || CMD_CREATE_OFFER.equals(inputParamBean.param)) {
            // Any of the three commands with a JSONObject in param1 replaces the current
            // candidate, while other input leaves the result code untouched.
            if (null != inputParamBean.param1 && inputParamBean.param1 instanceof JSONObject) {
                candidate = (JSONObject) inputParamBean.param1;
                resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
                getInputParam(CMD_RESEND_CANDIDATE);
            }
        }
        return resultBean;
    }
}
