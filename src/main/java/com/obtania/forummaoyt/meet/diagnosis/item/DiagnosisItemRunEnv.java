/*
 * Uses EasyProtectorLib to check whether the device is rooted and whether the app runs in an
 * emulator. It always returns code 2, marked as a warning when either check is true.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;
import com.lahm.library.EasyProtectorLib;

public class DiagnosisItemRunEnv extends DiagnosisItem {

    public DiagnosisItemRunEnv(int id, Context context) {
        super(id, context);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }

    @Override
    protected void doInterrupt() {
    }

    @Override
    public String getItemName() {
        if (mContext == null) {
            return "Run environment";

        }
        return getString(R.string.str_diagnosis_item_name_run_env);
    }

    /**
     * Root、模拟器检测
     *
     */
    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        boolean isRoot = EasyProtectorLib.checkIsRoot();
        boolean isEmulator = EasyProtectorLib.checkIsRunningInEmulator(context, null);
        String resultMsg = getString(R.string.diagnosis_result_common_ok);
        if(isRoot) {
            resultMsg = getString(R.string.str_diagnosis_result_rooted);
        }
        // Message cases: root only gives the rooted text; emulator only replaces the OK text with
        // the emulator text; both give rooted text, a newline, then emulator text.
        if(isEmulator) {
            String emuMsg = getString(R.string.str_diagnosis_result_emulator);
            if(isRoot) {
                resultMsg += "\n";
            }else {
                resultMsg = "";
            }
            resultMsg += emuMsg;
        }
        DiagnosisResult result = new DiagnosisResult(this,
                2,
                resultMsg);
        result.isWarning = isRoot || isEmulator;
        return result;
    }


}
