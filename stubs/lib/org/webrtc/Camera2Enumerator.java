/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

/**
 * Lists the camera ids CameraManager reports; the device name is the camera id.
 */
public class Camera2Enumerator implements CameraEnumerator {
    private final Context context;
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        if (cameraManager == null) {
            return new String[0];
        }
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException | RuntimeException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Integer facing = getLensFacing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Integer facing = getLensFacing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * Null for an id CameraManager does not list.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (deviceName == null || !Arrays.asList(getDeviceNames()).contains(deviceName)) {
            return null;
        }
        // WebRTC builds a Camera2Capturer without checking the id, while this stub checks the id
        // list first and returns a plain CameraCapturer.
        return new CameraCapturer(deviceName, eventsHandler, this);
    }

    private Integer getLensFacing(String deviceName) {
        if (cameraManager == null || deviceName == null) {
            return null;
        }
        try {
            return cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException | RuntimeException e) {
            return null;
        }
    }
}
