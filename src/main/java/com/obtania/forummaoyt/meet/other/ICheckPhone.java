package com.obtania.forummaoyt.meet.other;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Every call goes to the same index.php path, and the query map the caller builds decides which
 * operation runs. notifyMeet also returns RegistrationNextMeetResponse.
 */
public interface ICheckPhone {

    @GET("index.php")
    Observable<CheckPhoneResponse> checkPhone(@QueryMap Map<String, String> options);

    @GET("index.php")
    Observable<RegistrationNextMeetResponse> addMeet(@QueryMap Map<String, String> options);

    @GET("index.php")
    Observable<NextMeetInfoResponse> getNextMeetInfo(@QueryMap Map<String, String> options);

    @GET("index.php")
    Observable<RegistrationNextMeetResponse> registrationNextMeet(@QueryMap Map<String, String> options);

    @GET("index.php")
    Observable<RegistrationNextMeetResponse> notifyMeet(@QueryMap Map<String, String> options);

    /**
     * 会议计划
     */
    @GET("index.php")
    Observable<MeetPlanResponse> getMeetingPlan(@QueryMap Map<String, String> options);
}
