/*
 * Gives login code a NetModel typed to the ApiLogin Retrofit interface.
 */
package com.obtania.forummaoyt.meet.login;

import com.obtania.forummaoyt.meet.base.retrofit.NetModel;

public class LoginNetModel extends NetModel<ApiLogin> {

    public LoginNetModel() {
        super(ApiLogin.class);
    }
}
