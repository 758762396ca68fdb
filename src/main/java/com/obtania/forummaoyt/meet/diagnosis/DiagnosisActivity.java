/*
 * Hosts the diagnosis screen: it wires a DiagnosisView to a sweeping animation and two text views,
 * registers eleven diagnosis items and starts them. Listener callbacks drive the display: onStart
 * starts the animation, onDiagnose names the running item, and onCompleted stops the animation and
 * picks a summary from the worst result. A submit click turns the results into a report bean and
 * sends it, showing a loading state until the request ends.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemAudio;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemBandwidth;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemBaseInfo;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemBattery;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemCamera;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemDNS;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemDeviceInfo;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemNetConnection;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemNetProxy;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemRunEnv;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemVPN;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.ReportResponse;
import com.obtania.forummaoyt.meet.report.ReportUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 诊断页面，借助于 DiagnosisView 组件执行诊断项
 */
public class DiagnosisActivity extends BaseActivity {
    /**
     * Runs and lists the diagnosis items; its listener callbacks update the three views below.
     */
    private DiagnosisView diagnosisView;
    private DiagnosisAnimateView diagnosisAnimateView;
    private TextView diagnosisSummary; // 诊断结果摘要
    private TextView diagnosisAdvice;  // 诊断建议

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setStatusBarTextColorMode(false);

        setContentView(R.layout.layout_activity_diagnosis);
        diagnosisSummary = findViewById(R.id.result_summary);
        diagnosisAdvice = findViewById(R.id.result_advice);
        diagnosisAnimateView = findViewById(R.id.diagnosis_animate_view);
        // With speed 30 and interval 800, the stripe moves 30 px per frame and travels 800/16*30 =
        // 1500 px past the right edge before restarting.
        diagnosisAnimateView.setSpeed(30);
        diagnosisAnimateView.setInterval(800);

        findViewById(R.id.back).setOnClickListener(v -> DiagnosisActivity.this.finish());

        // Called after the other views are found, because the listener callbacks use them and
        // start() is called at the end of initialization.
        initDiagnosisView();
    }

    @Override
    protected void onDestroy() {
        // The animation stops first so that its self-scheduling redraw loop ends before the
        // diagnosis component is released.
        diagnosisAnimateView.stop(); // 确保结束动画的执行
        diagnosisView.release(); // 释放诊断组件
        super.onDestroy();
    }

    /**
     * 初始化诊断界面及诊断项
     */
    private void initDiagnosisView() {
        // 获取诊断视图容器
        diagnosisView = this.findViewById(R.id.diagnosis_view);
        // The listener is set before any item is added or start() is called, so it is in place
        // when diagnosis begins.
        diagnosisView.setDiagnosisListener(new DiagnosisView.DiagnosisListener() {
            @Override
            public void onStart() {
                diagnosisAnimateView.start(); // 启动动画
                diagnosisSummary.setText(R.string.str_diagnosis_start);
            }

            @Override
            public void onDiagnosisResult(DiagnosisResult result) {}

            @Override
            public void onDiagnose(int diagnosisId, String name) {
                // While items run, the advice line serves as a progress line showing the prefix
                // and the current item name; onCompleted later replaces it.
                diagnosisAdvice.setText(R.string.str_diagnosis_diagnose_prefix);
                diagnosisAdvice.append(name);
            }

            @Override
            public void onCompleted(List<DiagnosisResult> resultList) {
                // Results can arrive after the screen has begun closing; view updates are then
                // skipped.
                if(isFinishing() || isDestroyed()) {
                    printe("---Finished, ignore diagnosis result---");
                    return;
                }

                diagnosisAnimateView.stop(); // 停止动画

                // 诊断概要统计
                int errorCount = 0;
                int warnCount = 0;
                // Each result counts once, as an error if isError() and otherwise as a warning if
                // flagged; e.g. one error and two warnings give errorCount 1 and warnCount 2.
                for(DiagnosisResult result : resultList) {
                    if(result.isError())
                        errorCount ++;
                    else if(result.isWarning)
                        warnCount ++;
                }

                // 诊断概况显示
                if(errorCount > 0) { // 诊断出错
                    // Any error outranks warnings: with counts 1 and 2 the error texts show, and
                    // the OK texts show only when both counts are zero.
                    diagnosisSummary.setText(R.string.str_diagnosis_result_error);
                    diagnosisAdvice.setText(R.string.str_diagnosis_result_error_tip);
                } else if(warnCount > 0) { // 诊断有警告
                    diagnosisSummary.setText(R.string.str_diagnosis_result_tip);
                    diagnosisAdvice.setText(R.string.str_diagnosis_result_tip_tip);
                } else { // 诊断正常
                    diagnosisSummary.setText(R.string.str_diagnosis_result_ok);
                    diagnosisAdvice.setText(R.string.str_diagnosis_result_ok_tip);
                }

            }

            @Override
            public void onSubmitClick(List<DiagnosisResult> resultList) {
                onSubmitResult(resultList);
            }
        });

        // 添加诊断项
        Context context = getContext();
        // These items get ids 0 to 8 in the order added; the DNS and bandwidth items below take 9
        // and 11.
        diagnosisView.addDiagnosisItem(new DiagnosisItemBaseInfo(0, context)) // 基本信息
                .addDiagnosisItem(new DiagnosisItemDeviceInfo(1, context)) // 当前设备信息
                .addDiagnosisItem(new DiagnosisItemNetConnection(2, context)) // 网络连接信息
                .addDiagnosisItem(new DiagnosisItemVPN(3, context)) // 检测VPN
                .addDiagnosisItem(new DiagnosisItemNetProxy(4, context)) // 检测Proxy
                .addDiagnosisItem(new DiagnosisItemAudio(5, context)) // 检测Audio设备
                .addDiagnosisItem(new DiagnosisItemCamera(6, context)) // 检测Camera设备
                .addDiagnosisItem(new DiagnosisItemRunEnv(7, context)) // 运行环境
                .addDiagnosisItem(new DiagnosisItemBattery(8, context)) // 电源信息
        ;

        getIntent().getBooleanExtra("isDiagnosisIceServer", false);
        Protocol.getBaseUrl();

        // The DNS item is given a host name, and the bandwidth item a download URL and an upload
        // URL.
        diagnosisView.addDiagnosisItem(new DiagnosisItemDNS(9, context,
                        "service.example")) // DNS 解析诊断
                .addDiagnosisItem(new DiagnosisItemBandwidth(11, context,  // 测试带宽
                        "https://room.service.example/download/meeting.apk",
                        "https://files.service.example/fileServer/uploadFile")
                );

        // 启动诊断进度
        diagnosisView.start();
    }

    /**
     * 提交诊断结果
     * @param resultList
     */
    private void onSubmitResult(List<DiagnosisResult> resultList) {
        try {
            DiagnosisReportBean bean = new DiagnosisReportBean(resultList);
            bean.fullDiagnosis = "true";

            // The bean's JSON is pretty-printed with a 4-space indent to the error log; a parse
            // failure here throws before showLoading, so no loading state is left up.
            printe(new JSONObject(bean.toJson()).toString(4));

            showLoading();
            // A good reply toasts success and notifies the view, a failed reply toasts its error
            // text, an error toasts a generic failure, and onFinally clears the loading state.
            ReportUtils.report(bean, new DefaultObserverCallback<ReportResponse>() {
                @Override
                protected void onResponse(ReportResponse reportResponse, ReportResponse body) {
                    if(reportResponse.isOk()) {
                        DiagnosisActivity.this.toast(R.string.tip_feedback_success);
                        diagnosisView.onSubmitSuccess();
                    } else {
                        DiagnosisActivity.this.toast(reportResponse.error);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    DiagnosisActivity.this.toast(R.string.op_failed);
                }

                @Override
                protected void onFinally(boolean isNetSuccess) {
                    DiagnosisActivity.this.dismissLoading();
                }
            });
        } catch (Exception e) {
            // Any exception from building, logging or sending the report is only printed.
            e.printStackTrace();
        }
    }
}
