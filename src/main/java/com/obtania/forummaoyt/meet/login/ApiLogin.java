package com.obtania.forummaoyt.meet.login;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiLogin {

    /**
     * Username, password and serial number travel as query parameters of a GET request.
     */
    @GET("index.php?r=app/login")
    Observable<ResponseLogin> login(@Query("username") String username, @Query("password") String pass, @Query("serial_number") int sn);
}
