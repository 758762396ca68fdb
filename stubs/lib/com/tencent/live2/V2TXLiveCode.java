/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2;

/** Return and error codes of the pusher and player. */
public class V2TXLiveCode {
    public static final int V2TXLIVE_OK = 0;
    public static final int V2TXLIVE_ERROR_FAILED = -1;
    public static final int V2TXLIVE_ERROR_INVALID_PARAMETER = -2;
    /** The call is not allowed in the current state. */
    public static final int V2TXLIVE_ERROR_REFUSED = -3;
    public static final int V2TXLIVE_ERROR_REQUEST_TIMEOUT = -6;
    public static final int V2TXLIVE_ERROR_DISCONNECTED = -8;

    public static final int V2TXLIVE_ERROR_CAMERA_START_FAILED = -1301;
    public static final int V2TXLIVE_ERROR_CAMERA_NOT_AUTHORIZED = -1314;
    public static final int V2TXLIVE_ERROR_CAMERA_OCCUPIED = -1316;
    public static final int V2TXLIVE_ERROR_MICROPHONE_START_FAILED = -1302;
    public static final int V2TXLIVE_ERROR_MICROPHONE_NOT_AUTHORIZED = -1317;
    public static final int V2TXLIVE_ERROR_MICROPHONE_OCCUPIED = -1319;

    private V2TXLiveCode() {
    }
}
