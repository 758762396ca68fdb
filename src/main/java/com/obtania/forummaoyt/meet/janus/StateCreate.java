/*
 * First step of the sequence: sends a "create" request carrying a device description, the meet id
 * and an app id. On a matching reply it returns NEXT with the new session id in outputObj. It is
 * built with no next state, so the session id leaves only through outputObj.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.LoginActivity;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;

import org.json.JSONObject;

public class StateCreate extends JanusBaseState {

    /**
     * Static, so it is shared by every instance; it must be set before getJanusJSON because
     * createClientInfo uses it.
     */
    public static String nick = "";
    public long meetId = 0;

    public static final String CMD = "create";
    public StateCreate() {
        super(CMD, null);
    }

    @Override
    protected void convertJanusJSON(JSONObject jo) throws Exception {
        String deviceInfo = LoginActivity.createClientInfo(nick);
        // createClientInfo must return JSON object text, or this throws and getJanusJSON returns
        // "".
        JSONObject joDevice = new JSONObject(deviceInfo);
        joDevice.put("MeetId", meetId);
        jo.put("device", joDevice);
        // Copied to the top level; missing keys become "".
        jo.put("os", joDevice.optString("os"));
        jo.put("browser", joDevice.optString("browser"));
        jo.put("browser_version", joDevice.optString("browser_version"));
        jo.put("MeetId", meetId);
        jo.put("AppId", 10007);
    }

    @Override
    protected HandleDataResultBean handleData(JSONObject joBody) throws Exception {
        HandleDataResultBean outputBean = new HandleDataResultBean();
        if (checkData(joBody)) {
            JSONObject joData = joBody.optJSONObject("data");
            // optLong yields 0 when id is missing or not numeric.
            long session = joData.optLong("id");
            outputBean.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
            outputBean.outputObj = session;
        }
        return outputBean;
    }
}
