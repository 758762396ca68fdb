/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * Receives video frames: renderers, processors' outputs.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
