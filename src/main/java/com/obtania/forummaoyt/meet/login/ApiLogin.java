package com.obtania.forummaoyt.meet.login;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiLogin {

    /**
     * Username, password and serial number travel as form fields of a POST request, so the
     * password stays out of the URL.
     */
    @FormUrlEncoded
    @POST("index.php?r=app/login")
    Observable<ResponseLogin> login(@Field("username") String username, @Field("password") String pass, @Field("serial_number") int sn);
}
