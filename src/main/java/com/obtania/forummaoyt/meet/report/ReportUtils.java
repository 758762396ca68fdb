/*
 * Static front for sending reports through one shared instance that owns a ReportModel. init
 * creates the instance, and release destroys the model and drops the instance; the static methods
 * do nothing while no instance exists. Any object is sent by serializing it to JSON and posting
 * it, with either the caller's callback or a default one that only logs the outcome.
 */
package com.obtania.forummaoyt.meet.report;

import com.google.gson.Gson;
import com.obtania.forummaoyt.meet.base.debug.Debug;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ReportUtils {
    private static ReportUtils mInstance = null;
    /**
     * Its base URL and client come from Protocol, which needs an environment set before they are
     * read.
     */
    private ReportModel mModel = new ReportModel();

    //region public
    public static void init() {
        mInstance = new ReportUtils();
    }

    public static void release() {
        if (null != mInstance) mInstance._release();
        mInstance = null;
    }

    public static void report(Object report) {
        if (null != mInstance) mInstance._report(report);
    }

    public static void report(Object report, DefaultObserverCallback<ReportResponse> callback) {
        if (null != mInstance) mInstance._report(report, callback);
    }

    public static void locate(DefaultObserverCallback<LocateResponse> callback) {
        if (null != mInstance) mInstance._locate(callback);
    }
    //endregion

    //region real
    public void _release() {
        mModel.onDestroy();
    }

    public void _report(Object report) {
        if (null == report) return;
        // The tag is the report's toString, which for a BaseReportBean is its cmd, such as log or
        // qos.
        String tag = report.toString();
        _report(report, new DefaultObserverCallback<ReportResponse>() {
            @Override
            protected void onResponse(ReportResponse reportResponse, ReportResponse result) {
                printe("---Report <" + tag + "> OnResponse: " + (reportResponse.isOk() ? "OK" : reportResponse.error));
            }

            @Override
            public void onError(Throwable e) {
                printe("---Report <" + tag + "> onError--- " + e.getMessage());
            }
        });
    }

    public void _report(Object report, DefaultObserverCallback<ReportResponse> callback) {
        if (null == report) return;
        // Gson writes non-static, non-transient fields, inherited and private ones included, so
        // subclasses of BaseReportBean send the common fields too.
        String newStr = new Gson().toJson(report);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), newStr);
        mModel.request(mModel.getAPI().report(body), callback);
    }

    public void _locate(DefaultObserverCallback<LocateResponse> callback) {
        mModel.request(mModel.getAPI().locate(), callback);
    }

    private void printe(String msg) {
        Debug.e("ReportUtils", msg);
    }
    //endregion

}
