/*
 * Holds the outcome of one diagnosis step: the item that produced it, a state code, the short and
 * full messages, advice, a warning flag and the time taken. The runner fills in the time after
 * diagnose returns.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import java.io.Serializable;

/**
 * 诊断结果类
 */
public class DiagnosisResult implements Serializable {

    public static final int DIAGNOSIS_RESULT_NONE = 0;          //未执行
    public static final int DIAGNOSIS_RESULT_EXCEPTION = 1;     //执行出现异常
    public static final int DIAGNOSIS_RESULT_NORMAL = 2;        //已执行并返回结果
    public static final int DIAGNOSIS_RESULT_CANNOT_EXE = 3;    //未执行，直接返回错误

    public final DiagnosisItem diagnosisItem;
    public int diagnosisResult;

    public boolean isWarning = false;   //是否是警告
    public String message = "";         //结果
    public String fullMessage = "";     //完整描述信息
    public String advice = "";          //建议

    public long costTime = 0;           //耗时

    public DiagnosisResult(DiagnosisItem diagnosisItem, int diagnosisResult, String message) {
        this.diagnosisItem = diagnosisItem;
        this.diagnosisResult = diagnosisResult;
        // A null message is stored as "Error".
        this.message = null != message ? message : "Error";
    }

    /**
     * The not-run and normal states both return false, so a result can be neither an error nor
     * normal.
     */
    public boolean isError() {
        return (DIAGNOSIS_RESULT_EXCEPTION == diagnosisResult)
                || (DIAGNOSIS_RESULT_CANNOT_EXE == diagnosisResult);
    }

    public boolean isResultNormal() {
        return DIAGNOSIS_RESULT_NORMAL == diagnosisResult;
    }

    public String getMessageForReport() {
        // The full message is used when it is non-empty; otherwise the short message is reported.
        return (null == fullMessage || fullMessage.length() <= 0) ? message : fullMessage;
    }

    @Override
    public String toString() {
        return "DiagnosisResult{" +
                "diagnosisItem=" + diagnosisItem +
                ", diagnosisResult=" + diagnosisResult +
                ", isWarning=" + isWarning +
                ", message='" + message + '\'' +
                ", advice='" + advice + '\'' +
                '}';
    }
}
