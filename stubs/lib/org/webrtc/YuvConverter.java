/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * Converts texture frames to YUV on the GL thread. There is no GL here; the app only creates one
 * and hands it to SurfaceTextureHelper and TextureBufferImpl.
 */
public class YuvConverter {
    public YuvConverter() {
    }
}
