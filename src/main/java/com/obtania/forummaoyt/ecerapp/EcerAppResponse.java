/*
 * Holds the code, message and raw data string of one server reply, and converts a response body
 * into it.
 */
package com.obtania.forummaoyt.ecerapp;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Converter;

public class EcerAppResponse implements Serializable {
    public int code;
    public String msg;
    public String data;

    /**
     * Codes 200 and 1 both count as success, but only 200 means data holds a usable payload.
     */
    public boolean isOK() {
        return 200 == code || 1 == code;
    }

    public boolean isValidData() {
        return 200 == code;
    }

    public static class EcerAppResponseBodyConverter implements Converter<ResponseBody, EcerAppResponse> {

        EcerAppResponseBodyConverter() {
        }

        @Override
        public EcerAppResponse convert(ResponseBody responseBody) throws IOException {
            EcerAppResponse response = new EcerAppResponse();
            try {
                JSONObject js = new JSONObject(responseBody.string());
                response.code = js.optInt("code", 0);
                response.msg = js.optString("msg", "");
                response.data = js.optString("data", "{}");
            } catch (Exception e) {
                e.printStackTrace();
                response.code = -1;
                response.msg = e.getMessage();
                response.data = "{}";
            } finally {
                responseBody.close();
            }

            return response;
        }

    }


}
