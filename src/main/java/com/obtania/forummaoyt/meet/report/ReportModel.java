/*
 * Network model for the report API whose base URL follows the current environment's HTTP address,
 * using the client builder Protocol picks for that address with 2 second connect and read
 * timeouts.
 */
package com.obtania.forummaoyt.meet.report;

import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ReportModel extends NetModel<ApiReport> {

    public ReportModel() {
        super(ApiReport.class);
    }

    @Override
    protected String getBaseUrl() {
        return Protocol.getBaseHttpUrl();
    }

    @Override
    protected OkHttpClient getCustomHttpClient() {
        OkHttpClient.Builder builder = Protocol.getBetterClient(getBaseUrl());
        builder.connectTimeout(2000, TimeUnit.MILLISECONDS);
        builder.readTimeout(2000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

}
