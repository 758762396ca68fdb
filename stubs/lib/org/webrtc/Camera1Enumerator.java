/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cameras android.hardware.Camera reports, named "Camera <index>, <facing>".
 */
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        // The flag is stored but never read. In WebRTC it decides whether the capturer delivers
        // texture frames or byte-buffer frames.
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = getCameraInfo(i);
            if (info != null) {
                names.add(deviceName(i, info));
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = findCameraInfo(deviceName);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Camera.CameraInfo info = findCameraInfo(deviceName);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Null for a name this enumerator does not list.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (findCameraInfo(deviceName) == null) {
            return null;
        }
        // WebRTC returns a Camera1Capturer here without checking the name, while this stub checks
        // the name first and builds a plain CameraCapturer.
        return new CameraCapturer(deviceName, eventsHandler, this);
    }

    private static String deviceName(int index, Camera.CameraInfo info) {
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", " + facing;
    }

    private static Camera.CameraInfo getCameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (Exception e) {
            return null;
        }
        return info;
    }

    private static Camera.CameraInfo findCameraInfo(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = getCameraInfo(i);
            if (info != null && deviceName.equals(deviceName(i, info))) {
                return info;
            }
        }
        return null;
    }
}
