/*
 * Reports whether a VPN network is connected, using ConnectivityManager's VPN network info. A
 * connected VPN gives a code-2 warning with advice. If the system service is not a
 * ConnectivityManager, the result is code 1.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

/**
 * 诊断是否开启VPN
 */

public class DiagnosisItemVPN extends DiagnosisItem {

    public DiagnosisItemVPN(int id, Context context) {
        super(id, context);
    }

    @Override
    public String getItemName() {
        return "VPN";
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
        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // instanceof is also false for null, so a missing service falls through to the code-1
        // result.
        if (service instanceof ConnectivityManager) {
            ConnectivityManager manager = (ConnectivityManager) service;
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            // No VPN network info at all counts as off.
            boolean isOpen = info != null && info.isConnected();
            DiagnosisResult result = new DiagnosisResult(this,
                    2,
                    getString(isOpen ? R.string.str_diagnosis_vpn_on : R.string.str_diagnosis_vpn_off));

            result.advice = isOpen ? getString(R.string.str_diagnosis_vpn_tip) : "";
            result.isWarning = isOpen;
            return result;
        }
        return new DiagnosisResult(this, 1, "Connectivity service is null");
    }

}
