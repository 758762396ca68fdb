/*
 * Settings screen for connection debugging options: an on-screen display (OSD) toggle with a
 * nested media-info toggle, a choice between all ICE candidates and relay-only, and a hidden app
 * and device info panel. Each toggle or choice sets a static runtime flag in EcerRTCSurface or
 * JanusClient and also writes the value to SharePreferencesUtil under a string key. The static
 * readers isOSDOn, isOSDShowMediaInfo and isManualRelayType can then read it back without an
 * instance of this activity. The info panel is filled only after a long press on the title, and a
 * long press on the panel then copies its text.
 */
package com.obtania.forummaoyt.meet.other;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BottomSheetMenu;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.webrtc.PeerConnection;

public class AdvanceSettingActivity extends BaseActivity {

    /**
     * Decimal base, not 1024, used by convertUnit for each step B→K→M→G→T; it is also printed as
     * "unit: 1000" after the RAM line.
     */
    private static final int UNIT = 1000; // 换算单位
    private TextView mOSDView;
    private Switch mOSDShowMediaInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_advance_setting);
        Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);
        findViewById(R.id.ice_transport_type).setOnClickListener(listener);
        mOSDView = (TextView) findViewById(R.id.print_connect_info_to_screen);
        updateOSDText();
        Switch mOSDSwitchView = (Switch) findViewById(R.id.osd_switch);
        // The OSD switch starts from the live EcerRTCSurface flag, not from the saved "osdOn"
        // value. setChecked runs before the listener is attached, so opening the screen neither
        // calls switchOSD nor rewrites the preference.
        mOSDSwitchView.setChecked(EcerRTCSurface.isEnableOSD());
        mOSDSwitchView.setOnCheckedChangeListener((cb, checked) -> switchOSD(checked));

        mOSDShowMediaInfoView = (Switch) findViewById(R.id.osd_show_media_info);
        // The media-info switch is hidden while OSD is off; switchOSD keeps this in sync
        // afterwards.
        mOSDShowMediaInfoView.setVisibility(mOSDSwitchView.isChecked() ? View.VISIBLE : View.GONE);
        // Unlike the OSD switch, this one starts from the saved preference. Its label is set by
        // hand because the listener is attached only afterwards and does not fire for this
        // setChecked.
        boolean showMediaInfo = isOSDShowMediaInfo();
        mOSDShowMediaInfoView.setChecked(showMediaInfo);
        updateOSDShowMediaText(showMediaInfo);
        mOSDShowMediaInfoView.setOnCheckedChangeListener((cb, checked) -> switchOSDMediaInfo(checked));

        View titleView = findViewById(R.id.title);
        // Any exception while gathering the info is only logged. Returning true consumes the long
        // press.
        titleView.setOnLongClickListener((v) -> {
            try {
                showAppInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
    }

    /**
     * Rebuilds the label from scratch each time: the resource string, a space, then ON or OFF read
     * back from EcerRTCSurface.
     */
    private void updateOSDText() {
        mOSDView.setText(R.string.print_connect_info_to_screen);
        mOSDView.append(" ");
        SpannableString str = new SpannableString(EcerRTCSurface.isEnableOSD() ? "ON" : "OFF");
        mOSDView.append(str);
    }

    /**
     * The runtime flag must be set before updateOSDText, which reads it to choose between ON and
     * OFF.
     */
    private void switchOSD(boolean checked) {
        EcerRTCSurface.setEnableOSD(checked);
        updateOSDText();
        mOSDShowMediaInfoView.setVisibility(checked ? View.VISIBLE : View.GONE);
        SharePreferencesUtil.getInstance().savaKeyValue("osdOn", checked);
    }

    /**
     * Applies the media-info choice at runtime, relabels the switch and persists the value under
     * the key isOSDShowMediaInfo reads.
     */
    private void switchOSDMediaInfo(boolean checked) {
        EcerRTCSurface.setEnableShowMediaInfo(checked);
        updateOSDShowMediaText(checked);
        SharePreferencesUtil.getInstance().savaKeyValue("osdShowMedia", checked);
    }

    private void updateOSDShowMediaText(boolean show) {
        mOSDShowMediaInfoView.setText(show ? R.string.osd_show_media : R.string.osd_not_show_media);
    }

    public static boolean isOSDOn() {
        return SharePreferencesUtil.getInstance().getBooleanValue("osdOn");
    }

    public static boolean isOSDShowMediaInfo() {
        return SharePreferencesUtil.getInstance().getBooleanValue("osdShowMedia");
    }

    /**
     * One click handler shared by the back and ICE transport rows, dispatching on view id; any
     * other id is ignored.
     */
    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                onBackClick();
            } else if (id == R.id.ice_transport_type) {
                onIceTransportsTypeClick();
            }
        }
    }

    // ########### APP INFO
    private void showAppInfo() {
        // A long press copies whatever text the view holds at that moment as plain text labelled
        // "APP info". Each call replaces the listener.
        TextView tv = (TextView) findViewById(R.id.app_info);
        tv.setOnLongClickListener((textView) -> {
            Object clipboardManager = getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager instanceof ClipboardManager) {
                if (textView instanceof TextView) {
                    ((ClipboardManager) clipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("APP info", ((TextView) textView).getText()));
                    toast("Copy success");
                }
            }
            return true;
        });
        // setText discards earlier content, so repeated long presses on the title rebuild the text
        // instead of appending it twice.
        tv.setText(R.string.app_name);
        tv.append("\n\nAPI: " + Build.VERSION.SDK_INT);
        tv.append("\nVersion code: 71");
        tv.append("\nVersion name: ");
        tv.append("2.6.8");
        tv.append("\nEnv: ");
        tv.append(Protocol.getEnv().getEnvName());
        tv.append("\nBuild type: ");
        tv.append("release");
        tv.append("\nBuild time: ");
        tv.append("2025-07-29 17:16:28");
        tv.append("\nCurrent time: ");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        tv.append(dateFormat.format(new Date()));
        tv.append("\n\nBrand: ");
        tv.append(Build.BRAND);
        tv.append("\nModel: ");
        tv.append(Build.MODEL);
        tv.append("\nManufacturer: ");
        tv.append(Build.MANUFACTURER);
        tv.append("\nDisplay: ");
        tv.append(Build.DISPLAY);
        tv.append("\nHardware: ");
        tv.append(Build.HARDWARE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display size, including the areas used by system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        tv.append("\nScreen: ");
        tv.append(dm.widthPixels + "x" + dm.heightPixels);
        tv.append("  dp: " + dm.density);
        Object activityManager = getSystemService(ACTIVITY_SERVICE);
        // Shows available / total memory, each formatted by convertUnit. Example: 3,500,000,000
        // bytes gives "3.500G".
        if (activityManager instanceof ActivityManager) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) activityManager).getMemoryInfo(mi);
            tv.append("\nRAM: ");
            tv.append(convertUnit(mi.availMem));
            tv.append(" / ");
            tv.append(convertUnit(mi.totalMem));
            tv.append("  unit: " + UNIT);
        }
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            tv.append("\nABIS: ");
            for (String s : abis) {
                tv.append(s);
                tv.append("  ");
            }
        }
    }

    /**
     * Keeps only the remainder of the last division as three fraction digits; lower remainders are
     * truncated, not rounded. Example: 1,234,567 gives remainderB 567 and sizeK 1234, which is
     * 1000 or more, so remainderK 234 and sizeM 1 give "1.234M". Values below 1000, negatives
     * included, come back as "<n>B", and anything from 1000 G upward ends in T.
     */
    private String convertUnit(long size) {
        if (size < UNIT) {
            return size + "B";
        }
        long remainderB = size % UNIT;
        long sizeK = size / UNIT;
        if (sizeK < UNIT) {
            return String.format("%d.%03dK", sizeK, remainderB);
        }
        long remainderK = sizeK % UNIT;
        long sizeM = sizeK / UNIT;
        if (sizeM < UNIT) {
            return String.format("%d.%03dM", sizeM, remainderK);
        }
        long remainderM = sizeM % UNIT;
        long sizeG = sizeM / UNIT;
        if (sizeG < UNIT) {
            return String.format("%d.%03dG", sizeG, remainderM);
        }
        long remainderG = sizeG % UNIT;
        long sizeT = sizeG / UNIT;
        return String.format("%d.%03dT", sizeT, remainderG);
    }

    // ########### action
    private void onBackClick() {
        finish();
    }

    // ########### action > choose ice transport type
    private void onIceTypeChoose(String type, PeerConnection.IceTransportsType iceTransportsType) {
        // The policy takes effect in JanusClient at once. The label is stored under "manualType",
        // which isManualRelayType and hasSetIceType read.
        JanusClient.setIceTransportsType(iceTransportsType);
        SharePreferencesUtil.getInstance().savaKeyValue("manualType", type);
    }

    public static boolean isManualRelayType() {
        // Only the exact stored string "Relay" counts; null, empty or "Auto" all give false.
        return "Relay".equals(SharePreferencesUtil.getInstance().getStringValue("manualType"));
    }

    private boolean hasSetIceType() {
        String type = SharePreferencesUtil.getInstance().getStringValue("manualType");
        return type != null && type.length() > 0;
    }

    private void onIceTransportsTypeClick() {
        ArrayList<CharSequence> list = new ArrayList<>();
        list.add("Auto");
        list.add("Relay");
        // Once a value is stored, the matching entry is replaced in place by the same text in bold
        // primary colour: index 1 for Relay, 0 for any other stored value.
        if (hasSetIceType()) {
            boolean manualRelayType = isManualRelayType();
            int index = manualRelayType ? 1 : 0;
            String t = manualRelayType ? "Relay" : "Auto";
            SpannableString spannable = new SpannableString(t);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            list.set(index, spannable);
        }
        new BottomSheetMenu<>(this)
                .setMenuItem(list)
                .setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<CharSequence>() {
                    @Override
                    public void onMenuItemClick(int position, CharSequence carrier) {
                        // toString drops the highlight spans, so a highlighted item still matches
                        // its plain label. Auto maps to IceTransportsType.ALL and Relay to RELAY.
                        String val = carrier.toString();
                        if ("Auto".equals(val)) {
                            AdvanceSettingActivity.this.onIceTypeChoose("Auto", PeerConnection.IceTransportsType.ALL);
                        } else if ("Relay".equals(val)) {
                            AdvanceSettingActivity.this.onIceTypeChoose("Relay", PeerConnection.IceTransportsType.RELAY);
                        }
                    }

                    @Override
                    public void onCancelClick(View v) {

                    }

                    @Override
                    public void onConfirmClick(View v) {

                    }
                })
                .show();
    }
}
