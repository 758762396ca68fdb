/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * Sits between a capturer and its VideoSource: it gets the capturer events and frames and passes
 * the frames it produces to the sink the source sets.
 */
public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
