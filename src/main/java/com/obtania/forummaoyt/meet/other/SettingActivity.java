/*
 * Settings screen that routes every row's tap through one shared click listener. Taps open other
 * screens, check for updates, show a registration-info dialog or log out after confirmation. Long
 * presses on the version and diagnosis rows show a build-time dialog and open diagnosis with an
 * extra flag. Five title taps open advanced settings. A beauty switch saves its state in shared
 * preferences and is hidden when the device lacks beauty or OpenGL support.
 */
package com.obtania.forummaoyt.meet.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.bradanex.beauty.GPUImageUtils.EcOpenGlUtil;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisActivity;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;

import de.greenrobot.event.EventBus;

public class SettingActivity extends BaseActivity {

    /**
     * Counts title taps toward the advanced-settings entry. It resets only when the threshold is
     * hit, not over time, so taps spread across any interval still count within this activity
     * instance.
     */
    private int titleClickedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_settings);

        Listener listener = new Listener();

        TextView version = findViewById(R.id.version);
        version.setOnClickListener(listener);
        findViewById(R.id.title).setOnClickListener(listener);
        findViewById(R.id.logout).setOnClickListener(listener);
        findViewById(R.id.back).setOnClickListener(listener);
        findViewById(R.id.agreement).setOnClickListener(listener);
        findViewById(R.id.privacy).setOnClickListener(listener);
        {
            // The account and registration rows are made visible here, so they show even if the
            // layout hides them.
            View v = findViewById(R.id.account_unregister);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(listener);
        }
        {
            TextView v = findViewById(R.id.registration_info);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(listener);
        }
        findViewById(R.id.feedback).setOnClickListener(listener);
        View diagnosis = findViewById(R.id.diagnosis);
        diagnosis.setOnClickListener(listener);
        // A long press opens diagnosis with isDiagnosisIceServer set to true, while a normal click
        // opens it without the extra. Returning true consumes the press so no click follows.
        diagnosis.setOnLongClickListener(v -> {
            Intent intent = new Intent(v.getContext(), DiagnosisActivity.class);
            intent.putExtra("isDiagnosisIceServer", true);
            startActivity(intent);
            return true;
        });

        {
            // Builds the label as the version_s text, then " v", then the version string from
            // DeviceUtils.
            version.setText(R.string.version_s);
            version.append(" v");
            version.append(DeviceUtils.getVersionString(getContext()));
            // A long press shows a fixed build-time message in a dialog whose confirm button only
            // closes it.
            version.setOnLongClickListener(v -> {
                MeetDialog dialog = new MeetDialog(SettingActivity.this, R.style.baseDialogStyle);
                dialog
                        .setMessage("Build time 2025-07-29 17:16:28")
                        .setPositiveButton(R.string.confirm, (d, w) -> {
                        })
                        .create()
                        .show();
                return true;
            });
        }

        {
            Switch beautySwitch = findViewById(R.id.beauty_switch);
            // The saved value defaults to true, so beauty counts as on until the user turns it
            // off. The listener is attached after setChecked, so restoring the saved state does
            // not write it back.
            if (EcOpenGlUtil.supportBeauty() && EcOpenGlUtil.supportOpenglVersion(this)) {
                beautySwitch.setChecked(SharePreferencesUtil.getInstance().getBooleanValue("beautyStatus", true));
                beautySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    SharePreferencesUtil.getInstance().savaKeyValue("beautyStatus", isChecked);
                });
            } else {
                beautySwitch.setVisibility(View.GONE);
            }
        }
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Dispatches on the view id; an id not listed here does nothing.
            switch (v.getId()) {
                case R.id.logout:
                    onLogoutClick();
                    break;
                case R.id.title:
                    onTitleClick();
                    break;
                case R.id.version:
                    onVersionClick();
                    break;
                case R.id.back:
                    onBackClick();
                    break;
                case R.id.agreement:
                    ActivityRouter.enterAgreementActivity(v.getContext());
                    break;
                case R.id.privacy:
                    ActivityRouter.enterPrivacyActivity(v.getContext());
                    break;
                case R.id.diagnosis:
                    startActivity(new Intent(v.getContext(), DiagnosisActivity.class));
                    break;
                case R.id.feedback:
                    ActivityRouter.enterFeedbackActivity(v.getContext());
                    break;
                case R.id.registration_info:
                    onClickBeian();
                    break;
                case R.id.account_unregister:
                    startActivity(new Intent(v.getContext(), AccountManagerActivity.class));
                    break;
            }
        }
    }

    /**
     * checkSuccess and hasNewVersion start false and are kept on the listener from onCheckResult
     * until onEnd. Example: a successful check with no update toasts already_newest_version. A
     * failed check, or onEnd with no onCheckResult, toasts op_failed. A found update shows no
     * toast here.
     */
    private void onVersionClick() {
        CheckUpdateUtils.checkUpgrade(this, true, new CheckUpdateUtils.CheckUpgradeListener() {

            private boolean checkSuccess = false;
            private boolean hasNewVersion = false;

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onEnd(boolean force) {
                dismissLoading();
                if (!checkSuccess) {
                    toast(R.string.op_failed);
                } else if (!hasNewVersion) {
                    toast(R.string.already_newest_version);
                }
            }

            @Override
            public void onCheckResult(boolean checkSuccess, boolean hasNewVersion) {
                this.checkSuccess = checkSuccess;
                this.hasNewVersion = hasNewVersion;
            }
        });
    }

    private void onBackClick() {
        finish();
    }

    /**
     * Logout runs only from the dialog's confirm button; cancel does nothing.
     */
    private void onLogoutClick() {
        MeetDialog dialog = new MeetDialog(this, R.style.baseDialogStyle);
        dialog
                .setTitle(R.string.tip)
                .setMessage(R.string.confirm_logout)
                .setPositiveButton(R.string.confirm, (d, w) -> doLogout())
                .setNegativeButton(R.string.cancel, (d, w) -> {
                })
                .create()
                .show();
    }

    /**
     * Posts a main-activity refresh event with 0, clears the kickout flag before logging out of
     * IM, empties the shared group map and stores userId 0. Only then does it open login and close
     * this screen.
     */
    private void doLogout() {
        EventBus.getDefault().post(new ToflushMainactivitydata(0));

        IMLoginManager.instance().setKickout(false);
        IMLoginManager.instance().logOut();
        LocalApplication.groupMap.clear();

        SharePreferencesUtil.getInstance().savaKeyValue("userId", 0);//退出 userId 置 0
        ActivityRouter.enterLoginActivity(this);
        finish();
    }

    private void gotoAdvanceSettingActivity() {
        ActivityRouter.enterAdvanceSettingActivity(this);
    }

    /**
     * Example: the fifth tap resets the counter to 0 and opens advanced settings; the sixth starts
     * a new count at 1.
     */
    private void onTitleClick() {
        this.titleClickedCount++;
        if (titleClickedCount >= 5) {
            titleClickedCount = 0;
            gotoAdvanceSettingActivity();
        }
    }

    /**
     * Shows the registration number as one colored clickable span over the whole text. Tapping it
     * opens the record query page in a browser. If no activity can be started, the error is logged
     * and op_failed is toasted.
     */
    private void onClickBeian() {
        String beian = "京ICP备16027817号-25A";
        SpannableString ss = new SpannableString(beian);
        ss.setSpan(new ForegroundColorSpan(0xff11aaee), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            Uri u = Uri.parse("https://beian.miit.gov.cn/#/Integrated/recordQuery");
                            Intent intent = new Intent(Intent.ACTION_VIEW, u);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            toast(R.string.op_failed);
                        }
                    }
                }, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = new TextView(this);
        // Padding is given in dp and converted to pixels, so spacing matches across screen
        // densities.
        tv.setPadding(dp2px(20), dp2px(20), dp2px(20), dp2px(15));
        tv.setTextSize(15);
        // LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
        tv.setMovementMethod(new LinkMovementMethod());
        tv.setTextColor(0xff333333);
        tv.setText(ss);
        MeetDialog dialog = new MeetDialog(this, R.style.baseDialogStyle);
        dialog
                .setTitle(R.string.string_registration_beian)
                .setView(tv)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                })
                .create()
                .show();
    }

}
