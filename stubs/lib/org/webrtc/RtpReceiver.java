/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * The receiving side of one remote track, handed to PeerConnection.Observer.onAddTrack.
 */
public class RtpReceiver {
    private final String id;
    private final MediaStreamTrack track;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    @Override
    public String toString() {
        return "RtpReceiver[" + id + ", " + track + "]";
    }
}
