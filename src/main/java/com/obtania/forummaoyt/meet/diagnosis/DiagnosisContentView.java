/*
 * Builds a white vertical row for one diagnosis item in code: a header with the bold item name and
 * a small spinner on its right, and a grey message line that first reads as running.
 * setDiagnosisItem fills the name. setDiagnosisResult hides the spinner and rewrites the message
 * and styling by outcome.
 */
package com.obtania.forummaoyt.meet.diagnosis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 这是一个诊断项视图
 */
public class DiagnosisContentView extends LinearLayout {

    protected TextView diagnosisName;
    protected TextView diagnosisMessage;
    protected View progressView;

    public DiagnosisContentView(Context context) {
        this(context, null);
    }

    public DiagnosisContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiagnosisContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 默认配置
        setBackgroundColor(0xFFFFFFFF);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(10));

        // init runs from the constructor, so a subclass that overrides it runs before its own
        // field initializers.
        init(context);
    }

    protected void init(Context context) {
        // 创建诊断项名称
        FrameLayout headContainer = new FrameLayout(context);
        {
            diagnosisName = new TextView(context);
            diagnosisName.setCompoundDrawablePadding(dp2px(10));
            diagnosisName.setGravity(Gravity.CENTER_VERTICAL);
            diagnosisName.setPadding(0, dp2px(5), 0, dp2px(5));
            diagnosisName.setTextColor(0xFF333333);
            diagnosisName.setTextSize(15f);
            diagnosisName.getPaint().setFakeBoldText(true);
            headContainer.addView(diagnosisName, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // 创建诊断项进度指示器
        {
            // The 18 dp spinner shares the FrameLayout with the full-width name, pinned right and
            // 5 dp down, so it overlays the name's right end.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(18), dp2px(18));
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.setMargins(0, dp2px(5), 0, 0);

            progressView = new ProgressBar(context);
            headContainer.addView(progressView, layoutParams);
        }
        addView(headContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 创建诊断结果消息体
        {
            diagnosisMessage = new TextView(context);
            diagnosisMessage.setLineSpacing(0, 1.3f);
            diagnosisMessage.setGravity(Gravity.CENTER_VERTICAL);
            diagnosisMessage.setPadding(0, dp2px(5), 0, dp2px(5));
            diagnosisMessage.setTextColor(0xFF999999);
            diagnosisMessage.setTextSize(13f);
            // Starts as the running text; setDiagnosisResult later replaces or clears it.
            diagnosisMessage.setText(R.string.str_diagnosis_running);
            addView(diagnosisMessage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A null item is ignored; only the name is taken from the item.
     */
    public void setDiagnosisItem(DiagnosisItem item) {
        if(null == item) { return; }

        // 填充诊断项名称
        diagnosisName.setText(item.getItemName());
    }

    public void setDiagnosisResult(DiagnosisResult result) {
        if(null == result) { return; }

        progressView.setVisibility(GONE); // 确认项结束

        // 设置视图样式
        diagnosisName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                R.drawable.drawable_diagnosis_indicator, 0);

        // 填充诊断结果
        if (result.isError()) {
            // Errors are checked before warnings, so a result with both is styled as an error;
            // besides the red or orange text, the outcome is marked through the name's enabled and
            // activated states.
            diagnosisName.setEnabled(false);
            diagnosisMessage.setTextColor(0xFFF95E49);
            diagnosisMessage.setText(R.string.str_diagnosis_exception_prefix);
        } else if (result.isWarning) {
            diagnosisName.setActivated(true);
            diagnosisMessage.setTextColor(0xFFFFAA66);
            diagnosisMessage.setText(R.string.str_diagnosis_warning_prefix);
        } else {
            // A normal result clears the running text so that only its message remains.
            diagnosisMessage.setText("");
        }

        // 增加诊断消息
        diagnosisMessage.append(result.message);

        // 增加诊断建议
        String advice = result.advice;
        // Advice goes on a new line after the message only when non-empty; null or empty advice
        // adds nothing.
        if(advice != null && advice.length() > 0) {
            diagnosisMessage.append("\n");
            diagnosisMessage.append(getResources().getString(R.string.str_diagnosis_advice_prefix));
            diagnosisMessage.append(advice);
        }
    }

    /**
     * dp 转 px
     * @param dp
     * @return
     */
    protected final int dp2px(int dp) {
        // Density is read once and cached, with 0 meaning not yet read; e.g. density 2.75 turns 18
        // dp into (int)(49.5 + 0.5) = 50 px.
        if(0.f == density) {
            density = getResources().getDisplayMetrics().density;
        }
        return (int)(dp * density + 0.5f);
    }
    private float density = 0.f;
}
