package com.obtania.forummaoyt.meet.other;

import android.os.Bundle;
import android.widget.TextView;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.ReportModel;
import com.obtania.forummaoyt.meet.report.ReportResponse;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;

import de.greenrobot.event.EventBus;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Account unregistration (from Settings). Shows the logged-in account; after confirmation the
 * request goes to the report server in the feedback form, and once the server accepts it the
 * account's saved login is erased on this device and the user is logged out.
 */
public class AccountManagerActivity extends BaseActivity {

    private final ReportModel mReportModel = new ReportModel();
    private long mUserId;
    private String mNickName;

    /**
     * Same shape as the feedback report, so the server files the request with the feedback.
     */
    private static class UnregisterRequest {
        public String report = "";
        public String contact = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_layout_activity_account_manager);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        mUserId = sp.getIntValue("userId");
        // The login name, the one LoginActivity keys the cached account with.
        mNickName = sp.getStringValue(Protocol.getSPPrefix() + "_nickName");
        if (mNickName == null) {
            mNickName = "";
        }
        TextView account = findViewById(R.id.account_name);
        account.setText(getString(R.string.meet_account_current, mNickName, String.valueOf(mUserId)));

        findViewById(R.id.account_unregister).setOnClickListener(v -> confirmUnregister());
    }

    @Override
    protected void onDestroy() {
        mReportModel.onDestroy();
        super.onDestroy();
    }

    private void confirmUnregister() {
        new MeetDialog(this)
                .setTitle(R.string.tip)
                .setMessage(R.string.meet_account_unregister_confirm)
                .setPositiveButton(R.string.confirm, (d, w) -> sendUnregisterRequest())
                .setNegativeButton(R.string.cancel, (d, w) -> {
                })
                .create()
                .show();
    }

    private void sendUnregisterRequest() {
        showLoading();
        UnregisterRequest request = new UnregisterRequest();
        request.report = "Account unregister request: userId=" + mUserId + ", nick=" + mNickName
                + ", env=" + Protocol.getSPPrefix();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                new Gson().toJson(request));
        mReportModel.request(mReportModel.getAPI().report(body), new DefaultObserverCallback<ReportResponse>() {
            @Override
            protected void onResponse(ReportResponse raw, ReportResponse data) {
                if (raw != null && raw.isOk()) {
                    toast(R.string.meet_account_unregister_done);
                    clearAccountAndLogout();
                } else {
                    toast(raw != null && raw.error != null ? raw.error : getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(R.string.op_failed);
            }

            @Override
            protected void onFinally(boolean success) {
                dismissLoading();
            }
        });
    }

    /**
     * Erases the saved login of this environment (as LoginActivity stores it, keys prefixed with
     * the environment name), then logs out the same way Settings does.
     */
    private void clearAccountAndLogout() {
        SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
        String prefix = Protocol.getSPPrefix() + "_";
        String[] keys = {"nickName", "password", "ucNickName", "ucPassword", "ucLoginInfo", "ucUid",
                "meetNickname", Protocol.getSPPrefix() + "_cacheAccount_" + mNickName};
        for (String key : keys) {
            sp.remove(prefix + key);
        }

        EventBus.getDefault().post(new ToflushMainactivitydata(0));
        IMLoginManager.instance().setKickout(false);
        IMLoginManager.instance().logOut();
        LocalApplication.groupMap.clear();
        sp.savaKeyValue("userId", 0);
        ActivityRouter.enterLoginActivity(this);
        finish();
    }
}
