/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * A camera capturer that can switch to the next camera.
 */
public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Camera events; only a parameter type of CameraEnumerator.createCapturer here (the app passes
     * null), so it declares no callbacks.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
