package com.obtania.forummaoyt.model;

/**
 * The WeChat Pay order parameters ("retstring") of a points order, parsed with Gson. The call into
 * the WeChat SDK has been removed from the app, so nothing reads any of the parameters and none
 * are mapped here; Gson ignores the keys it finds.
 */
public class WxResult {
}
