/*
 * Holds the login reply: the EcerResponse wrapper carries an InnerResponse with a token and, in
 * webiminfo, the IM account's uid, imid and pass.
 */
package com.obtania.forummaoyt.meet.login;

import com.obtania.forummaoyt.meet.baseecer.EcerResponse;

public class ResponseLogin extends EcerResponse<ResponseLogin.InnerResponse> {

    public static class InnerIMResponse {
        public long uid = 0;//用户的id
        public long webimid = 0;//用户在websocket中的imid
        public String pass = "";
    }

    public static class InnerResponse {
        public String token = "";
        public InnerIMResponse webiminfo = null;
    }


}
