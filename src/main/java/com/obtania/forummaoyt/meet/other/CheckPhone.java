/*
 * Builds signed form requests for the meeting server's negotiate actions and sends them through
 * the API of one CheckPhoneModel. Each public method fills a fresh parameter map with a route
 * under "r", the current time in seconds and a key hashed from an id and that time, then hands the
 * Retrofit call and the caller's callback to RetrofitUtils.request. The model lives as long as
 * this object, so every request must be made before release.
 */
package com.obtania.forummaoyt.meet.other;

import com.obtania.forummaoyt.meet.base.EncryptUtils;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.RetrofitUtils;

import java.util.HashMap;
import java.util.Map;

public class CheckPhone {

    /**
     * One model per instance supplies the API proxy for every request below; release passes its
     * end of life on through onDestroy.
     */
    private CheckPhoneModel mModel = new CheckPhoneModel();

    public void release() {
        mModel.onDestroy();
    }

    public void check(long id, String phone, DefaultObserverCallback<CheckPhoneResponse> callback) {
        Map<String, String> p = new HashMap<>();
        p.put("r", "negotiate/getUidByPhone");
        // Seconds, not millis; this single value feeds both "time" and the key, so both must come
        // from the same read or the pair will not agree.
        long time = System.currentTimeMillis() / 1000;
        p.put("time", time + "");
        // The key joins the id, a fixed string and the time, in that order, before hashing; e.g.
        // id 42 at time 1000 hashes "42", the fixed text and "1000" run together.
        p.put("key", encrypt(id, time));
        p.put("meeting_id", id + "");
        p.put("phone", phone);
        RetrofitUtils.request(mModel.getAPI().checkPhone(p), callback);
    }

    public void registrationNextMeet(long id, String uid, DefaultObserverCallback<RegistrationNextMeetResponse> callback) {
        Map<String, String> p = new HashMap<>();
        p.put("r", "negotiate/addNegotiateWaiting");
        long time = System.currentTimeMillis() / 1000;
        p.put("time", time + "");
        // The same id goes into the key and into negotiate_category_id, so the two must not
        // differ.
        p.put("key", encrypt(id, time));
        p.put("negotiate_category_id", id + "");
        p.put("uid", uid);
        RetrofitUtils.request(mModel.getAPI().registrationNextMeet(p), callback);
    }

    public void getNextMeetInfo(long id, DefaultObserverCallback<NextMeetInfoResponse> callback) {
        Map<String, String> p = new HashMap<>();
        p.put("r", "negotiate/getCategoryMeetingTime");
        long time = System.currentTimeMillis() / 1000;
        p.put("time", time + "");
        p.put("key", encrypt(id, time));
        p.put("negotiate_category_id", id + "");
        RetrofitUtils.request(mModel.getAPI().getNextMeetInfo(p), callback);
    }

    public void getMeetingPlan(String uid, long id,
                               DefaultObserverCallback<MeetPlanResponse> callback) {
        Map<String, String> p = new HashMap<>();
        p.put("r", "negotiate/categoryPlanMeeting");
        long time = System.currentTimeMillis() / 1000;
        p.put("time", time + "");
        p.put("uid", uid);
        p.put("key", encrypt(id, time));
        p.put("negotiate_category_id", id + "");
        RetrofitUtils.request(mModel.getAPI().getMeetingPlan(p), callback);
    }

    public void addMeet(String uid, String orgSerialId,
                        long id, DefaultObserverCallback<RegistrationNextMeetResponse> callback) {
        Map<String, String> p = new HashMap<>();
        p.put("r", "negotiate/addNegotiateIntention");
        long time = System.currentTimeMillis() / 1000;
        p.put("time", time + "");
        p.put("uid", uid);
        p.put("org_serial_id", orgSerialId);
        // Here the id travels as serial_id, while org_serial_id carries the separate organisation
        // serial; only id enters the key.
        p.put("serial_id", id + "");
        p.put("source", "10"); // android
        p.put("key", encrypt(id, time));
        RetrofitUtils.request(mModel.getAPI().addMeet(p), callback);
    }

    public void notifyMeet(String uid, long id,
                        DefaultObserverCallback<RegistrationNextMeetResponse> callback) {
        Map<String, String> p = new HashMap<>();
        p.put("r", "negotiate/addReation");
        long time = System.currentTimeMillis() / 1000;
        p.put("time", time + "");
        p.put("uid", uid);
        p.put("serial_id", id + "");
        p.put("source", "10"); // android
        // Unlike the other requests, this key is built by encryptBBS with its own fixed string.
        p.put("key", encryptBBS(id, time));
        RetrofitUtils.request(mModel.getAPI().notifyMeet(p), callback);
    }

    /**
     * Concatenates id, a fixed string and time and hashes the result with EncryptUtils.MD5;
     * changing the order or the string changes every key sent.
     */
    private String encrypt(long id, long time) {
        String from = id + "<ROOM_SALT_PLACEHOLDER>" + time;
        return EncryptUtils.MD5(from);
    }

    /**
     * Same scheme as encrypt with a different fixed string; only notifyMeet uses it.
     */
    private String encryptBBS(long id, long time) {
        String from = id + "<BBS_SALT_PLACEHOLDER>" + time;
        return EncryptUtils.MD5(from);
    }


}
