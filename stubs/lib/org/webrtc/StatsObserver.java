/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * Receives the legacy stats of PeerConnection.getStats(StatsObserver, MediaStreamTrack).
 */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
