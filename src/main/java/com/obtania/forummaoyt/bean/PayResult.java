package com.obtania.forummaoyt.bean;

import java.util.Map;

/**
 * The outcome of an Alipay app payment, read from the map the payment SDK returns. resultStatus
 * "9000" means paid and "6001" cancelled by the user; result is the signed result text. A null map,
 * or a missing key, leaves the value null.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
