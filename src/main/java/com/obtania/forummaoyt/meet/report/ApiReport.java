/*
 * Retrofit endpoints: report posts a JSON body to report/report, and locate issues a GET to
 * report/locateMe returning a LocateResponse.
 */
package com.obtania.forummaoyt.meet.report;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiReport {

    @POST("report/report")
    Observable<ReportResponse> report(@Body RequestBody json);

    @GET("report/locateMe")
    Observable<LocateResponse> locate();

}
