/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * Only a parameter type of PeerConnection.Observer.onDataChannel here; the stand-in negotiates
 * no data channels, so it never creates one.
 */
public class DataChannel {
    private DataChannel() {
    }
}
