/*
 * Builds the audiobridge create request for a room tied to the meeting, with fixed audio level
 * settings. The same builder also serves a second room and an audio-test room by swapping the room
 * id for one build. Once the server accepts the create, control passes to a join state made with
 * the same user and publisher.
 */
package com.obtania.forummaoyt.meet.janus.audio;

import com.obtania.forummaoyt.meet.janus.JanusBaseState;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;

import org.json.JSONObject;

public class StateCreateAudioRoom extends JanusBaseState {
    public static final String CMD = "message";
    public int createRoomId = 0;
    /**
     * createAnotherRoomId and createAudioTestRoomId of zero or less make their getters return
     * null, while createRoomId is sent unchecked, even when it is zero.
     */
    public int createAnotherRoomId = 0;
    public int createAudioTestRoomId = 0;
    private final long meetId;

    public StateCreateAudioRoom(long userId, JanusPublisherBean publisherBean) {
        super(CMD, new StateJoinAudio(userId, publisherBean));

        meetId = publisherBean.meetId;
    }


    @Override
    protected void convertJanusJSON(JSONObject janusObject) throws Exception {
        JSONObject body = new JSONObject();
        body.put("request", "create");
        body.put("audio_level_average", 50);
        body.put("audio_active_packets", 100);
        body.put("meet", meetId);
        body.put("room", createRoomId);

        janusObject.put("body", body);
    }

    public String getAdditionalJanus() {
        if (createAnotherRoomId <= 0) {
            return null;
        }

        // The id is swapped in only for the duration of getJanusJSON, so the body it builds
        // carries the other room, and then it is restored. With createRoomId 5 and
        // createAnotherRoomId 7, the JSON says room 7 and the field reads 5 again afterwards.
        int tempId = createRoomId;
        createRoomId = createAnotherRoomId;
        String janusJson = getJanusJSON();
        createRoomId = tempId;
        return janusJson;
    }
    // 创建音频测试房间
    public String getAudioTestRoomJanus() {
        if (createAudioTestRoomId <= 0) {
            return null;
        }
        // Uses the same swap and restore as getAdditionalJanus, but for the test room id.
        int tempId = createRoomId;
        createRoomId = createAudioTestRoomId;
        String audioTestRoomJson = getJanusJSON();
        createRoomId = tempId;
        return audioTestRoomJson;

    }

    @Override
    protected HandleDataResultBean handleData(JSONObject janusObject)  throws Exception{
        HandleDataResultBean result = new HandleDataResultBean();

        if (checkData(janusObject)) {
            JanusBaseState next = getNextState();
            if (next != null) {
                next.setBaseValue(this);
            }
            result.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
        }

        return result;
    }




}
