/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * Told by a VideoCapturer when capture starts and stops, and given each captured frame.
 */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
