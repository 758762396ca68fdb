/*
 * Handles a login HTTP response for LoginActivity. On success it logs into IM as the nickname plus
 * "#supplier", using the password from the response. Any failure shows the activity's failure
 * dialog, whether a rejected response, an exception while reading that password, or a request
 * error.
 */
package com.obtania.forummaoyt.meet;

import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.login.ResponseLogin;

class LoginResponseCallback extends DefaultObserverCallback<ResponseLogin> {

    final String name;
    final LoginActivity loginActivity;

    LoginResponseCallback(final LoginActivity activity, final String nickName) {
        loginActivity = activity;
        name = nickName;
    }

    @Override
    public void onResponse(ResponseLogin login, ResponseLogin login2) {
        if (login.isOK()) {
            try {
                String account = name + "#supplier";
                loginActivity.loginIM(account, login.data.webiminfo.pass);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        loginActivity.loginFailed();
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        loginActivity.loginFailed();
    }

    @Override
    public void onFinally(boolean isError) {
    }
}
