/*
 * Fixed set of production addresses for the environment named Release; RecommendEnv borrows its
 * base URL when not built in dev mode.
 */
package com.obtania.forummaoyt.meet.protocol;

public class ReleaseEnv extends AbsEnv {

    @Override
    public String getEnvName() {
        return "Release";
    }

    @Override
    public String getBaseUrl() {
        return "https://room.example/";    // 以"/"结尾
    }

    @Override
    public String getBaseHttpUrl() {
        return "https://webrtc.example:8887/"; // rtc地址 以"/"结尾
    }

    @Override
    public String getRTCUrl() {
        return "wss://webrtc.example:8989/";
    }

    @Override
    public String getIMUrl() {
        return "https://msgserver.example:8081/msg_server";
    }

    @Override
    public String getIMImageUrl() {
        return "https://impic.example:8701";
    }

    /**
     * Deferring to AbsEnv keeps the agreement and privacy pages identical to those of Dev and
     * RecommendEnv.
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
