/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * A local or remote track. It carries no media here; it keeps its id and its enabled state.
 */
public class MediaStreamTrack {
    static final String AUDIO_TRACK_KIND = "audio";
    static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    static String kindOf(MediaStreamTrack track) {
        if (track instanceof AudioTrack) {
            return AUDIO_TRACK_KIND;
        }
        if (track instanceof VideoTrack) {
            return VIDEO_TRACK_KIND;
        }
        return null;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Returns false, leaving the state as it was, once the track is disposed.
     */
    public boolean setEnabled(boolean enable) {
        if (disposed) {
            return false;
        }
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + (enabled ? ", enabled" : ", disabled") + "]";
    }
}
