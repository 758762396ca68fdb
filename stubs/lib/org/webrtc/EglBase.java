/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * An EGL context holder. There is no EGL here: create() gives a holder whose context is a plain
 * token that renderers, codecs and texture helpers share.
 */
public class EglBase {

    /**
     * The shareable part of an EglBase.
     */
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
        @Override
        public String toString() {
            return "EglBase.Context@" + Integer.toHexString(System.identityHashCode(this));
        }
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {
    }
}
