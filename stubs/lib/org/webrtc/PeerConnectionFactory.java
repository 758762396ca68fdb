/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.content.Context;

/**
 * Makes peer connections, local streams, sources and tracks. initialize() must run once per
 * process before a factory is built; a disposed factory refuses to make anything.
 */
public class PeerConnectionFactory {

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    /**
     * Factory options; the app uses the defaults.
     */
    public static class Options {
    }

    public static class Builder {
        private Options options;
        private DefaultVideoEncoderFactory videoEncoderFactory;
        private DefaultVideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (ContextUtils.getApplicationContext() == null) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(options, videoEncoderFactory, videoDecoderFactory);
        }
    }

    /**
     * The options and the codec factories are kept but never read in this stub, whereas the real
     * factory passes them to its native code, where they decide the encoders and decoders a
     * connection can negotiate.
     */
    private final Options options;
    private final DefaultVideoEncoderFactory videoEncoderFactory;
    private final DefaultVideoDecoderFactory videoDecoderFactory;
    private volatile boolean disposed;

    private PeerConnectionFactory(Options options, DefaultVideoEncoderFactory videoEncoderFactory,
                                  DefaultVideoDecoderFactory videoDecoderFactory) {
        this.options = options;
        this.videoEncoderFactory = videoEncoderFactory;
        this.videoDecoderFactory = videoDecoderFactory;
    }

    /**
     * Stores the application context (see ContextUtils). Calling it again replaces the context.
     */
    public static void initialize(InitializationOptions options) {
        Context context = options.applicationContext;
        Context applicationContext = context.getApplicationContext();
        // This stub only stores the context; the real initialize also loads the native WebRTC
        // library and applies the rest of its initialization options, none of which happens here.
        ContextUtils.initialize(applicationContext != null ? applicationContext : context);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Null when an ICE server URI does not start with stun:, stuns:, turn: or turns:.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        checkNotDisposed();
        if (rtcConfig == null || observer == null) {
            return null;
        }
        if (rtcConfig.iceServers != null) {
            for (PeerConnection.IceServer server : rtcConfig.iceServers) {
                if (server == null || !isIceServerUri(server.uri)) {
                    return null;
                }
            }
        }
        return new PeerConnection(rtcConfig, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id, source);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        VideoTrack track = new VideoTrack(id, source);
        if (source != null) {
            source.addTrack(track);
        }
        return track;
    }

    public void dispose() {
        // In this stub, dispose only sets the flag, whereas the real dispose also frees the native
        // factory.
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    private static boolean isIceServerUri(String uri) {
        if (uri == null) {
            return false;
        }
        int colon = uri.indexOf(':');
        if (colon <= 0 || colon == uri.length() - 1) {
            return false;
        }
        String scheme = uri.substring(0, colon);
        return "stun".equals(scheme) || "stuns".equals(scheme) || "turn".equals(scheme) || "turns".equals(scheme);
    }
}
