/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * An audio track; local ones come from PeerConnectionFactory.createAudioTrack, remote ones from a
 * remote description that sends audio.
 */
public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }
}
