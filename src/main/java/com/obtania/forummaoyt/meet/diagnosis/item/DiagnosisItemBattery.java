/*
 * Reads the sticky battery broadcast for level, plug state and temperature, and asks PowerManager
 * whether power saving is on. The result is always normal, but it is flagged as a warning when the
 * battery is low and unplugged or when power saving is on. Each of these conditions adds a message
 * line and a tip to the advice.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

/**
 * Battery level, charging and power saving. A low battery that is not charging, or power saving
 * on (which throttles the CPU and network), is a warning.
 */
public class DiagnosisItemBattery extends DiagnosisItem {

    /**
     * Below this percentage an unplugged battery is reported as low.
     */
    private static final int LOW_LEVEL = 15;

    public DiagnosisItemBattery(int id, Context context) {
        super(id, context);
    }

    @Override
    public String getItemName() {
        if (mContext == null) {
            return "Battery";
        }
        return getString(R.string.str_diagnosis_item_name_battery);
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
        // The battery broadcast is sticky, so registering without a receiver returns the latest
        // state at once.
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Without the sticky battery intent there is nothing to read, so the item reports an
        // exception.
        if (battery == null) {
            return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION, "No battery state");
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division scales the level to a percentage, e.g. level 45 of scale 50 gives 90. A
        // missing level or a non-positive scale yields -1.
        int percent = (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
        // EXTRA_PLUGGED is 0 only when unplugged, so any power source counts as charging.
        boolean charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0); // tenths of °C

        Object service = context.getSystemService(Context.POWER_SERVICE);
        // The instanceof test also covers a null service, leaving power saving false.
        boolean powerSave = service instanceof PowerManager && ((PowerManager) service).isPowerSaveMode();
        // With LOW_LEVEL 15, an unplugged battery at 14% is low and one at 15% is not. An unknown
        // -1 is never low.
        boolean low = !charging && percent >= 0 && percent < LOW_LEVEL;

        String message = percent + "%" + (charging ? ", " + getString(R.string.str_diagnosis_battery_charging) : "");
        StringBuilder advice = new StringBuilder();
        if (low) {
            message += "\n" + getString(R.string.str_diagnosis_battery_low);
            advice.append(getString(R.string.str_diagnosis_battery_low_tip));
        }
        if (powerSave) {
            message += "\n" + getString(R.string.str_diagnosis_power_save_on);
            // The newline goes in only when the low-battery tip is already there.
            if (advice.length() > 0) advice.append("\n");
            advice.append(getString(R.string.str_diagnosis_power_save_tip));
        }
        DiagnosisResult result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_NORMAL, message);
        result.isWarning = low || powerSave;
        result.advice = advice.toString();
        result.fullMessage = "Level: " + percent + "%, charging: " + charging + ", powerSave: " + powerSave
                + ", temperature: " + (temperature / 10f) + "C";
        return result;
    }
}
