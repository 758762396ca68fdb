/*
 * Holds the current environment in one static field and forwards every address lookup to it, so
 * init or setEnv must run before any getter. setEnv also passes the environment name under the key
 * env to SharePreferencesUtil.
 */
package com.obtania.forummaoyt.meet.protocol;

import com.obtania.forummaoyt.meet.janus.message.TrustAllSSL;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import okhttp3.OkHttpClient;

public class Protocol {

    private static AbsEnv mEnv;

    public static void init(AbsEnv env) {
        setEnv(env);
    }

    public static void setEnv(AbsEnv env) {
        mEnv = env;

        SharePreferencesUtil.getInstance().savaKeyValue("env", mEnv.getEnvName());
    }

    public static AbsEnv getEnv() {
        return mEnv;
    }

    public static String getBaseUrl() {
        return mEnv.getBaseUrl();
    }

    public static String getBaseHttpUrl() {
        return mEnv.getBaseHttpUrl();
    }

    public static String getRTCUrl() {
        return mEnv.getRTCUrl();
    }

    public static String getIMUrl() {
        return mEnv.getIMUrl();
    }

    public static String getIMImageUrl() {
        String url = mEnv.getIMImageUrl();
        // An image URL containing an underscore is swapped for a fixed address; null or any other
        // value passes through unchanged.
        return null != url && url.contains("_") ? "https://impic.example:8701" : url;
    }

    public static String getAgreementUrl() {
        return mEnv.getAgreementUrl();
    }

    public static String getPrivacyPolicyUrl() {
        return mEnv.getPrivacyPolicyUrl();
    }

    public static String getSPPrefix() {
        return getEnv().getEnvName();
    }

    public static boolean canImmediateConnectIM() {
        // True only while the current environment is a RecommendEnv.
        return mEnv instanceof RecommendEnv;
    }

    public static boolean enableQuick() {
        return false;   //默认关闭
    }

    public static OkHttpClient.Builder getBetterClient(String url) {
        // An underscore in the URL selects the builder from TrustAllSSL, otherwise a plain
        // OkHttpClient builder; ReportModel adds its timeouts to either.
        return null != url && url.contains("_") ? TrustAllSSL.getUnsafeOkHttpClientBuilder() : new OkHttpClient.Builder();
    }

}
