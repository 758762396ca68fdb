/*
 * Base for one diagnosis step. Subclasses supply the check in doDiagnose and a way to cut it short
 * in doInterrupt, while diagnose wraps the check so it returns a DiagnosisResult instead of
 * throwing. The interrupt flag is shared with the runner: interrupt sets it and calls doInterrupt,
 * clearInterruptState resets it before a new run, and a set flag makes diagnose skip the check.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import android.content.Context;
import android.util.Log;

import com.obtania.forummaoyt.R;

import java.io.Serializable;

/**
 * 诊断项类
 */
public abstract class DiagnosisItem implements Serializable {
    public final int index;
    /**
     * diagnose reads this only before calling doDiagnose, so an interrupt that arrives while the
     * check is running depends on doInterrupt to stop the work.
     */
    protected boolean isInterrupted = false;
    protected Context mContext;

    public DiagnosisItem(int index, Context context) {
        this.index = index;
        mContext = context;
    }

    /**
     * 获取诊断项的名字
     */
    public abstract String getItemName();

    /**
     * 是否在出错时可诊断其他项
     */
    public abstract boolean canDiagnosisOtherItemsWhenError();

    /**
     * 获取是否需要隐藏
     */
    public boolean isHide() {
        return false;
    }

    protected abstract DiagnosisResult doDiagnose(Context context) throws Exception;

    protected abstract void doInterrupt();

    public final DiagnosisResult diagnose() {
        DiagnosisResult result;
        try {
            result = isInterrupted ? new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_CANNOT_EXE,
                    getString(R.string.str_diagnosis_be_interrupted))
                    : doDiagnose(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception's message may be null, and DiagnosisResult then stores "Error" as the
            // message.
            result = new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_EXCEPTION, e.getMessage());
        }

        return result;
    }

    /**
     * 请求中断
     */
    public final void interrupt() {
        isInterrupted = true;
        doInterrupt();
    }

    public void clearInterruptState() {
        this.isInterrupted = false;
    }

    public void release() {
        interrupt();
        // With the context dropped, getString returns an empty string from then on.
        mContext = null;
    }

    protected String getString(int resId) {
        if (null == mContext) {
            return "";
        }

        return mContext.getResources().getString(resId);
    }

    public DiagnosisContentView createDiagnosisContentView(Context context) {
        DiagnosisContentView contentView = new DiagnosisContentView(context);
        contentView.setDiagnosisItem(this);

        return contentView;
    }

    @Override
    public String toString() {
        return "DiagnosisItem{name=" + getItemName() +
                ", isInterrupted=" + isInterrupted +
                '}';
    }

    protected void print(String content) {
        Log.e(getClass().getSimpleName(), content);
    }
}
