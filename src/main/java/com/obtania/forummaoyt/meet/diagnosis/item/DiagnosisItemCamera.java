/*
 * Checks the camera in three stages: the permission must be granted, at least one camera must
 * exist, and then each camera is opened and released in turn to see whether another app holds it.
 * The first two failures return an exception at once. Any busy camera makes the result an
 * exception, and each camera's facing and state go into fullMessage.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

/**
 * Checks camera permission and presence, then opens each camera briefly to find one that is
 * taken by another app.
 */
public class DiagnosisItemCamera extends DiagnosisItem {

    public DiagnosisItemCamera(int id, Context context) {
        super(id, context);
    }

    @Override
    public String getItemName() {
        if (mContext == null) {
            return "Camera";
        }
        return getString(R.string.str_diagnosis_item_name_camera);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected void doInterrupt() {
    }

    @Override
    @SuppressWarnings("deprecation")
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        // The permission is checked first because Camera.open fails without it, and every camera
        // would then look busy.
        if (PackageManager.PERMISSION_GRANTED != context.getPackageManager()
                .checkPermission(Manifest.permission.CAMERA, context.getPackageName())) {
            return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION,
                    getString(R.string.str_diagnosis_camera_permission_deny));
        }
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION,
                    getString(R.string.str_diagnosis_camera_no));
        }

        StringBuilder full = new StringBuilder("Cameras: ").append(count);
        boolean occupied = false;
        // One CameraInfo is reused and overwritten for each index.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops early once the item is interrupted, and the result then covers only the
        // cameras already tried.
        for (int i = 0; i < count && !isInterrupted; i++) {
            Camera.getCameraInfo(i, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            boolean idle = isCameraIdle(i);
            // Once any camera fails to open, occupied stays true.
            occupied |= !idle;
            full.append(", #").append(i).append(' ').append(facing).append(idle ? " OK" : " busy");
        }

        DiagnosisResult result = new DiagnosisResult(this,
                occupied ? DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION : DiagnosisResult.DIAGNOSIS_RESULT_NORMAL,
                getString(occupied ? R.string.str_diagnosis_camera_occupied : R.string.str_diagnosis_detect_ok));
        // For example, with two cameras where camera 1 faces front and is busy, the appended part
        // reads "Cameras: 2, #0 back OK, #1 front busy".
        result.fullMessage = result.message + " " + full;
        return result;
    }

    /**
     * Opening fails while another app holds the camera; the camera is released at once.
     */
    @SuppressWarnings("deprecation")
    private boolean isCameraIdle(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            // A successful open shows the camera is free. The finally block releases it before the
            // next index is tried, so no camera stays held.
            return camera != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
