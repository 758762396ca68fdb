/*
 * Gives NetModel the ICheckPhone service type, the meeting server's base URL and an OkHttp client
 * built from Protocol.getBetterClient for that URL, with connect and read timeouts of eight
 * seconds each.
 */
package com.obtania.forummaoyt.meet.other;

import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class CheckPhoneModel extends NetModel<ICheckPhone> {

    public CheckPhoneModel() {
        super(ICheckPhone.class);
    }

    @Override
    protected String getBaseUrl() {
        return "https://cms.meetapp.example/";
    }

    @Override
    protected OkHttpClient getCustomHttpClient() {
        OkHttpClient.Builder builder = Protocol.getBetterClient(getBaseUrl());
        builder.connectTimeout(8 * 1000, TimeUnit.MILLISECONDS);
        builder.readTimeout(8 * 1000,TimeUnit.MILLISECONDS);
        return builder.build();
    }

}
