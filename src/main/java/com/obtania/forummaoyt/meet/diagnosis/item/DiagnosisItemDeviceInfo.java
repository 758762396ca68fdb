/*
 * Builds a normal result from the manufacturer, model and Android release. It then appends the
 * ABIs, core count, screen size and density, and memory figures to fullMessage. Only the system
 * low-memory flag changes the outcome, adding a warning line and advice.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

import java.util.Arrays;

/**
 * Phone model, system version, CPU, screen and memory. Only a system in a low-memory state raises
 * a warning.
 */
public class DiagnosisItemDeviceInfo extends DiagnosisItem {

    public DiagnosisItemDeviceInfo(int id, Context context) {
        super(id, context);
    }

    @Override
    public String getItemName() {
        if (mContext == null) {
            return "Device info";
        }
        return getString(R.string.str_diagnosis_item_name_device_info);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected void doInterrupt() {
    }

    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        String system = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        DiagnosisResult result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_NORMAL,
                model + ", " + system);

        // fullMessage starts from the short message before any low-memory line is appended to it.
        StringBuilder full = new StringBuilder(result.message);
        // Arrays.toString prints the ABIs in brackets, e.g. "[arm64-v8a, armeabi-v7a] x8".
        full.append(", CPU: ").append(Arrays.toString(Build.SUPPORTED_ABIS))
                .append(" x").append(Runtime.getRuntime().availableProcessors());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        full.append(", Screen: ").append(dm.widthPixels).append("x").append(dm.heightPixels)
                .append(" @").append(dm.densityDpi).append("dpi");

        Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager only leaves memory out of the report; it does not fail the
        // item.
        if (service instanceof ActivityManager) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) service).getMemoryInfo(memoryInfo);
            // Shifting right by 20 turns bytes into whole megabytes, rounding down, e.g.
            // 3221225472 becomes 3072MB.
            full.append(", Memory: ").append(memoryInfo.availMem >> 20).append("MB free of ")
                    .append(memoryInfo.totalMem >> 20).append("MB");
            // Low memory keeps the result normal with isWarning set, so the item itself never
            // fails on it.
            if (memoryInfo.lowMemory) {
                result.isWarning = true;
                result.message = result.message + "\n" + getString(R.string.str_diagnosis_low_memory);
                result.advice = getString(R.string.str_diagnosis_low_memory_tip);
            }
        }
        result.fullMessage = full.toString();
        return result;
    }
}
