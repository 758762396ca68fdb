/*
 * Fixed set of test addresses for the environment named Dev, served by Protocol once this is the
 * current environment; RecommendEnv borrows its base URL in dev mode.
 */
package com.obtania.forummaoyt.meet.protocol;

public class DevEnv extends AbsEnv{

    @Override
    public String getEnvName() {
        return "Dev";
    }

    @Override
    public String getBaseUrl() {
        return "https://testroom.example/";    // 以"/"结尾
    }

    @Override
    public String getBaseHttpUrl() {
        return "https://rtc.example:8887/";    // rtc地址 以"/"结尾
    }

    @Override
    public String getRTCUrl() {
        return "wss://rtc.example:8989/";
    }

    @Override
    public String getIMUrl() {
        return "https://testmsgserver.example:8081/msg_server";
    }

    @Override
    public String getIMImageUrl() {
        return "https://imtestpic.example:8701";
    }

    /**
     * Both page overrides only defer to AbsEnv, so Dev shows the same agreement and privacy pages
     * as Release and RecommendEnv.
     */
    @Override
    public String getAgreementUrl() {
        return super.getAgreementUrl();
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return super.getPrivacyPolicyUrl();
    }

}
