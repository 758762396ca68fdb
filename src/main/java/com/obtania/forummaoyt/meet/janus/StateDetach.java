/*
 * Handles the reply to a detach request: when reattachInfo is set and the reply's janus field is
 * "detached", it asks the caller through CMD_REATTACH_PLUGIN to attach the plugin again with that
 * publisher info, and every reply or async input leaves the state where it is.
 */
package com.obtania.forummaoyt.meet.janus;

import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;

import org.json.JSONObject;

public class StateDetach extends JanusBaseState {
    /**
     * Null means no reattach is asked for, so it must be set before the detached reply arrives.
     */
    public JanusPublisherBean reattachInfo;

    public StateDetach() {
        super("detach", null);
    }

    @Override
    protected void convertJanusJSON(JSONObject janusJson) throws Exception {

    }

    @Override
    protected HandleDataResultBean handleData(JSONObject msgJson) {
        // once detached, ask for the plugin to be attached again if requested
        if (null != reattachInfo) {
            if ("detached".equals(msgJson.optString("janus"))) {
                printe("---getInputParam CMD_REATTACH_PLUGIN---");
                getInputParam(CMD_REATTACH_PLUGIN, reattachInfo);
            }
        }
        HandleDataResultBean resultBean = new HandleDataResultBean();
        resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        return resultBean;
    }

    @Override
    public HandleDataResultBean handleAsyncParam(InputParamBean inputParamBean) {
        HandleDataResultBean resultBean = new HandleDataResultBean();
        resultBean.resultCode = HandleDataResultBean.HANDLE_RESULT_KEEP;
        return resultBean;
    }
}
