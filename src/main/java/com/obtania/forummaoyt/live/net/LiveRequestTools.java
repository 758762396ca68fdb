package com.obtania.forummaoyt.live.net;

import com.obtania.forummaoyt.live.other.LiveCycleConfigResponse;
import com.obtania.forummaoyt.live.other.LiveHistoryBean;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * HTTP calls of the live module. One instance talks to one server, given as its base URL:
 * IMDataProtocol.getLiveServerBaseUrl() for rooms and history, getUCBaseUrl() for the UC login
 * and getUCAjaxBaseUrl() for products. All calls share one model, so call release() when the
 * owner is torn down; pending calls are then cancelled.
 */
public class LiveRequestTools {
    private final LiveModel model;

    public LiveRequestTools(String baseUrl) {
        model = new LiveModel(baseUrl);
    }

    /**
     * UC (user centre) server. Ends with "/".
     */
    public static String getUCBaseUrl() {
        return "https://uc.vendor.example/";
    }

    /**
     * Ajax server of the trade platform, which holds the companies' products. Ends with "/".
     */
    public static String getUCAjaxBaseUrl() {
        return "https://ajax.tradehub.example/";
    }

    public void release() {
        model.onDestroy();
    }

    public void getLiveRoomInfo(int roomId, DefaultObserverCallback<LiveRoomInfoResponse> callback) {
        model.request(model.getAPI().getLiveRoomInfo(roomId), callback);
    }

    public void loginUC(String name, String password, DefaultObserverCallback2<LoginUCResponse, LoginUCResponse> callback) {
        model.request(model.getAPI().loginUC(name, password), callback);
    }

    /**
     * @param type -1 all, 0 live, 1 record (LiveHistoryBean.typeInt)
     */
    public void getPushHistory(int roomId, int type, int offset, int limit, DefaultObserverCallback2<LiveHistoryResponse, ArrayList<LiveHistoryBean>> callback) {
        model.request(model.getAPI().getPushHistory(roomId, type, offset, limit), callback);
    }

    /**
     * Only pushes that left a recording.
     */
    public void getPushWithRecordHistory(int roomId, int offset, int limit, DefaultObserverCallback2<LiveHistoryResponse, ArrayList<LiveHistoryBean>> callback) {
        model.request(model.getAPI().getPushWithRecordHistory(roomId, offset, limit), callback);
    }

    /**
     * Asks whether cycleCount passes of durationOnce seconds are allowed; code 0 means yes, -9
     * means too long (maxTime gives the limit).
     */
    public void checkLiveCycleRecordConfig(int roomId, int cycleCount, int durationOnce, DefaultObserverCallback<LiveCycleConfigResponse> callback) {
        model.request(model.getAPI().checkLiveCycleRecordConfig(roomId, cycleCount, durationOnce), callback);
    }

    /**
     * @param parentId group whose sub-groups are listed; 0 for the top level
     */
    public void getProductGroup(int parentId, int cid, DefaultObserverCallback<LiveProductGroupResponse> callback) {
        model.request(model.getAPI().getProductGroup(parentId, cid), callback);
    }

    public void getProductList(int page, int size, int cid, int groupId, DefaultObserverCallback<LiveProductListResponse> callback) {
        model.request(model.getAPI().getProductList(page, size, cid, groupId), callback);
    }

    /**
     * Paths are relative, so they resolve under the base URL given to the model.
     */
    private interface ApiLive {
        @GET("room/info")
        Observable<LiveRoomInfoResponse> getLiveRoomInfo(@Query("room_id") int roomId);

        @FormUrlEncoded
        @POST("index.php?r=uc/login")
        Observable<LoginUCResponse> loginUC(@Field("username") String name, @Field("password") String password);

        @GET("history")
        Observable<LiveHistoryResponse> getPushHistory(@Query("room_id") int roomId, @Query("type") int type,
                                                       @Query("offset") int offset, @Query("limit") int limit);

        @GET("history/record")
        Observable<LiveHistoryResponse> getPushWithRecordHistory(@Query("room_id") int roomId,
                                                                 @Query("offset") int offset, @Query("limit") int limit);

        @GET("cycle/check")
        Observable<LiveCycleConfigResponse> checkLiveCycleRecordConfig(@Query("room_id") int roomId, @Query("cycle_count") int cycleCount,
                                                                       @Query("duration_once") int durationOnce);

        @GET("live/productGroup")
        Observable<LiveProductGroupResponse> getProductGroup(@Query("parent_id") int parentId, @Query("cid") int cid);

        @GET("live/productList")
        Observable<LiveProductListResponse> getProductList(@Query("page") int page, @Query("size") int size,
                                                           @Query("cid") int cid, @Query("group_id") int groupId);
    }

    /**
     * Own OkHttp client with fixed timeouts. getCustomHttpClient runs inside the NetModel
     * constructor, so it reads no field of this class.
     */
    private static class LiveModel extends NetModel<ApiLive> {

        LiveModel(String baseUrl) {
            super(ApiLive.class, baseUrl);
        }

        @Override
        protected OkHttpClient getCustomHttpClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(15, TimeUnit.SECONDS);
            return builder.build();
        }
    }
}
