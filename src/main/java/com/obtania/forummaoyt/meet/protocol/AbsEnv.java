/*
 * Describes one server environment: subclasses supply its name and its base, RTC, IM and IM image
 * addresses, while the agreement and privacy pages default to one shared pair.
 */
package com.obtania.forummaoyt.meet.protocol;

abstract public class AbsEnv {

    abstract public String getEnvName();

    abstract public String getBaseUrl();// 以"/"结尾。

    abstract public String getBaseHttpUrl();// 以"/"结尾。

    abstract public String getRTCUrl();// wss://

    abstract public String getIMUrl();

    abstract public String getIMImageUrl();//有可能有端口号"_"，需要SSL信任处理。

    public String getAgreementUrl() {
        return "https://room.example/privacy/agreement_meeting.html";
    }

    public String getPrivacyPolicyUrl() {
        return "https://room.example/privacy/privacy_meeting.html";
    }

}
