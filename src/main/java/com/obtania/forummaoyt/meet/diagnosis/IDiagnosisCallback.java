/*
 * Receives run events from DiagnosisTool, which passes each one through post, so the
 * implementation chooses the thread on which onStart, onDiagnose, onDiagnoseItemResult and
 * onFinally run.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import java.util.List;

/**
 * 诊断回调
 */
public interface IDiagnosisCallback {
    void post(Runnable runnable);

    void onStart();

    /**
     * 该方法仅当执行完毕后调用
     *
     * @param diagnosisResults 诊断项的执行结果列表
     */
    void onFinally(List<DiagnosisResult> diagnosisResults);

    void onDiagnose(DiagnosisItem diagnosisItem);

    /**
     * 处理诊断项执行结果
     *
     * @param diagnosisResult 诊断项执行结果
     */
    void onDiagnoseItemResult(DiagnosisResult diagnosisResult);
}
