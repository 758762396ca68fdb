package com.obtania.forummaoyt.webrtc.utils;

/**
 * Settings of the one-to-one audio/video call (webrtc.ui.ChatSingleActivity).
 */
public class Utils {

    /**
     * Signalling WebSocket of the calls: the Janus server the meetings use in release
     * (meet.protocol.ReleaseEnv#getRTCUrl). Both sides of a call join the Janus room named by the
     * caller's user id there and exchange SDP and ICE candidates through it.
     */
    public static String wssUrl = "wss://webrtc.example:8989/";
}
