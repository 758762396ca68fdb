/*
 * Reports the installed app version, the server environment, the locale and the default time zone
 * as an informational result that is always normal. doDiagnose puts the version into the short
 * localized message and writes every value into an English fullMessage for the detailed report.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;
import com.obtania.forummaoyt.meet.other.DeviceUtils;
import com.obtania.forummaoyt.meet.protocol.AbsEnv;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import java.util.Locale;
import java.util.TimeZone;

/**
 * App version, server environment, language and time zone. Informational only, always OK.
 */
public class DiagnosisItemBaseInfo extends DiagnosisItem {

    public DiagnosisItemBaseInfo(int id, Context context) {
        super(id, context);
    }

    @Override
    public String getItemName() {
        // Without a context the localized name cannot be looked up, so a fixed English name is
        // returned instead.
        if (mContext == null) {
            return "Base info";
        }
        return getString(R.string.str_diagnosis_item_name_base_info);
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
        // Joins name and code, e.g. "2.3.1 (231)". When the package info is unreadable,
        // DeviceUtils gives "" and 0, so this becomes " (0)".
        String version = DeviceUtils.getVersionString(context) + " (" + DeviceUtils.getVersionCode(context) + ")";
        AbsEnv env = Protocol.getEnv();
        DiagnosisResult result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_NORMAL,
                getString(R.string.str_diagnosis_version) + version);
        // A null environment is written as "none" with an empty server, so the report still
        // builds.
        result.fullMessage = "Version: " + version
                + ", Env: " + (env == null ? "none" : env.getEnvName())
                + ", Server: " + (env == null ? "" : env.getBaseUrl())
                + ", Language: " + Locale.getDefault()
                + ", TimeZone: " + TimeZone.getDefault().getID();
        return result;
    }
}
