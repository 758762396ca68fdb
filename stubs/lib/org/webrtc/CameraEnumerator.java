/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * Lists the device's cameras by name and makes capturers for them.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName,
                                       CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
