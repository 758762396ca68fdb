/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * The sending side of one local track, created by PeerConnection.addStream. Its id is the id of
 * the track it was created for, and stays so when setTrack swaps or clears the track.
 */
public class RtpSender {
    private final String id;
    private final String kind;
    final MediaStream stream;
    private MediaStreamTrack track;
    private MediaStreamTrack ownedTrack;
    private boolean disposed;

    RtpSender(String id, String kind, MediaStream stream, MediaStreamTrack track) {
        this.id = id;
        this.kind = kind;
        this.stream = stream;
        this.track = track;
    }

    public String id() {
        return id;
    }

    String kind() {
        return kind;
    }

    public synchronized MediaStreamTrack track() {
        return track;
    }

    /**
     * Replaces the sent track without renegotiation; null stops sending. A track of the other
     * kind is refused. With takeOwnership the sender disposes the track when it is disposed.
     */
    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (disposed) {
            return false;
        }
        if (track != null && !kind.equals(MediaStreamTrack.kindOf(track))) {
            return false;
        }
        if (ownedTrack != null && ownedTrack != track) {
            ownedTrack.dispose();
            ownedTrack = null;
        }
        this.track = track;
        if (takeOwnership) {
            ownedTrack = track;
        }
        return true;
    }

    synchronized void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (ownedTrack != null) {
            ownedTrack.dispose();
            ownedTrack = null;
        }
        track = null;
    }
}
