/*
 * Shows the settings screen: three toggles mirror boolean preferences (SETTINGSOUND,
 * SETTINGVIBRATION, SETTINGCONTENT) read from the store returned by ManagerSharedpreferences. Each
 * toggle writes its new state back under the same key as soon as it changes. A label shows the
 * version name taken from the package manager. onCreate runs initView, the empty initDataObject
 * and then initData, so the views exist before the label is filled. On every resume the screen
 * closes itself when Util.isLoinged() returns false.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.Util;

public class SettingActivity extends ParentActivity implements IViews {

    private ImageView back;
    private ToggleButton togglesound, togglevibrate, togglecontent;
    TextView banbenhao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initView must run first: initData writes to banbenhao, which is only assigned there.
        initView();
        initDataObject();
        initData();
        // The back arrow only finishes the activity; each toggle change is already stored when it
        // happens, so nothing is saved on exit.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);
        togglesound = (ToggleButton) findViewById(R.id.togglesound);
        togglevibrate = (ToggleButton) findViewById(R.id.togglevibrate);
        togglecontent = (ToggleButton) findViewById(R.id.togglecontent);
        banbenhao = (TextView) findViewById(R.id.banbenhao);
        // These defaults apply while a key has never been written: sound starts off, vibration and
        // content start on.
        Boolean SETTINGSOUND = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGSOUND", false);
        Boolean SETTINGVIBRATION = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGVIBRATION", true);
        Boolean SETTINGCONTENT = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).getBoolean("SETTINGCONTENT", true);
        // The toggles are set before any listener is attached, so loading the saved state here
        // does not trigger a write back to preferences.
        if (SETTINGSOUND) {
            togglesound.setChecked(true);
        } else {
            togglesound.setChecked(false);
        }
        if (SETTINGVIBRATION) {
            togglevibrate.setChecked(true);
        } else {
            togglevibrate.setChecked(false);
        }
        if (SETTINGCONTENT) {
            togglecontent.setChecked(true);
        } else {
            togglecontent.setChecked(false);
        }
        // Each listener stores isChecked under its own key; apply() updates the in-memory
        // preferences at once and writes to disk in the background, so the next read sees the
        // value without blocking the UI thread.
        togglesound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(
                            SettingActivity.this).edit();
                    editor.putBoolean("SETTINGSOUND", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(
                            SettingActivity.this).edit();
                    editor.putBoolean("SETTINGSOUND", false);
                    editor.apply();
                }
            }
        });
        togglevibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(
                            SettingActivity.this).edit();
                    editor.putBoolean("SETTINGVIBRATION", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(
                            SettingActivity.this).edit();
                    editor.putBoolean("SETTINGVIBRATION", false);
                    editor.apply();
                }
            }
        });
        togglecontent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(
                            SettingActivity.this).edit();
                    editor.putBoolean("SETTINGCONTENT", true);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(
                            SettingActivity.this).edit();
                    editor.putBoolean("SETTINGCONTENT", false);
                    editor.apply();
                }
            }
        });
    }

    @Override
    public void initData() {
        // The label is a fixed prefix followed by the version name, e.g. a versionName of 2.1
        // gives a label ending in V2.1.
        banbenhao.setText("示例网 版本号 V" + getVersionName(this));
    }

    @Override
    public void initDataObject() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Checked on each resume rather than only in onCreate, so coming back to this screen while
        // Util.isLoinged() returns false closes it.
        if (!Util.isLoinged()) {
            this.finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call in onResume, each given this activity.
        MobclickAgent.onPause(this);
    }

    /**
     * [获取应用程序版本名称信息]
     *
     * @param context
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * [获取应用程序版本code]
     *
     * @param context
     * @return versionCode
     */
    public static int getVersionCode(Context context) {
        // Reads versionCode from the same package lookup that getVersionName uses.
        return getPackageInfo(context).versionCode;
    }

    /**
     * Looks up this app's own package with the GET_CONFIGURATIONS flag; any exception is printed
     * and null is returned in place of the info.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

}
