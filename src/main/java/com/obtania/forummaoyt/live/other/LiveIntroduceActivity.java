/*
 * Lets the user edit a broadcast introduction and returns it to the caller. The "introduceStr"
 * extra prefills the input, and a counter shows the length against 120. Submit posts an
 * UpdateRequestBean on EventBus, and the UpdateResponseBean that comes back decides the outcome.
 * On success the current text is returned under "introduce" with RESULT_OK; on failure a toast
 * appears and the screen stays open. LengthFilter measures text with wide characters counting
 * double and trims input that would not fit.
 */
package com.obtania.forummaoyt.live.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

/**
 * 直播介绍编辑
 */
public class LiveIntroduceActivity extends BaseActivity {
    private EditText inputView;
    private TextView textCountView;
    private View submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(0xFFF7F7F7);
        setContentView(R.layout.layout_activity_live_introduce);
        textCountView = findViewById(R.id.text_count);
        inputView = findViewById(R.id.input);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows s.length(), the plain char count, not LengthFilter's weighted count.
                // Because the watcher is added before the prefill, the counter also reflects
                // prefilled text.
                textCountView.setText(s.length() + "/" + 120);
            }
        });
        ClickListener clickListener = new ClickListener();
        findViewById(R.id.back).setOnClickListener(clickListener);
        submitBtn = findViewById(R.id.submit);
        submitBtn.setOnClickListener(clickListener);
        submitBtn.setEnabled(true);
        String introduce = getIntent().getStringExtra("introduceStr");
        if (null != introduce && introduce.length() > 0) {
            inputView.setText(introduce);
        }
        // Registration is needed to receive the UpdateResponseBean that answers submit.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back: {
                    finish();
                }
                break;
                case R.id.submit: {
                    submit();
                }
                break;
                default:
                    break;
            }
        }
    }

    public static class UpdateRequestBean implements Serializable {
        public String introduce = "";
    }

    public static class UpdateResponseBean implements Serializable {
        public boolean isOk = false;
    }

    /**
     * Only a null Editable stops the request; empty text is still sent.
     */
    private void submit() {
        Editable text = inputView.getText();
        if (null == text) {
            return;
        }

        showLoading();
        UpdateRequestBean updateRequestBean = new UpdateRequestBean();
        updateRequestBean.introduce = text.toString();
        EventBus.getDefault().post(updateRequestBean);
    }

    /**
     * The returned text is read from the input when the response arrives, not captured at submit
     * time.
     */
    public void onEvent(UpdateResponseBean responseBean) {
        dismissLoading();
        if (null != responseBean && responseBean.isOk) {
            Intent intent = new Intent();
            intent.putExtra("introduce", inputView.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            toast(R.string.op_failed);
        }
    }

    /**
     * Limits input by weight rather than by char count: a character that is more than two bytes in
     * the default charset counts as 2, others as 1.
     */
    private class LengthFilter implements InputFilter {
        // 最大输入长度
        private final int maxLength;

        public LengthFilter(int value) {
            maxLength = value;
        }

        /**
         * source是即将输入的字符串，dest是输入框中已经显示的字符串
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Example with maxLength 10: dest "abcdefgh" weighs 8. A source of two CJK characters
            // weighs 4, and 12 > 10, so only the remaining 2 units are offered to getByCount,
            // which keeps one CJK character.
            int dByte = getCount(dest.toString());// 得到输入框中已有( dest )的总长度
            if (dByte >= maxLength) { // 如果已有长度大于maxLength，返回空""，不接受任何字符输入
                toast(R.string.tip_string_length_exceed);
                return "";
            }
            int sByte = getCount(source.toString()); // 拿到即将输入的长度
            if (dByte + sByte <= maxLength) { // 如果加上输入长度后不超过maxLength，可直接输入，返回source
                return source;
            } else { // 如果超过maxLength，则按照maxLength-dByte（即剩余空间）拆分即将输入的文本
                // Remaining room left in the field for new input.
                int cByte = maxLength - dByte;
                if (cByte < 0) {
                    toast(R.string.tip_string_length_exceed);
                }
                return getByCount(source.toString(), cByte);
            }
        }

        // 依次按规则剔除
        private String getByCount(String input, int maxLength) {
            // Keeps leading characters while their running weight fits and stops at the first that
            // does not, so a later narrow character is never kept after a wide one was dropped.
            char[] chars = input.toCharArray();
            int temp = 0;
            String newInput = "";
            for (char c : chars
            ) {
                if (temp + getCount(c) <= maxLength) {
                    temp += getCount(c);
                    newInput += c;
                } else {
                    break;
                }
            }
            return newInput;
        }

        // 返回字符串长度，因为一个汉字长度为2
        private int getCount(String s) {
            // Total weight of a string, adding the per-char weight of each char in turn.
            int count = 0;
            char[] chars = s.toCharArray();
            for (char c : chars
            ) {
                count += getCount(c);

            }
            return count;

        }

        private int getCount(char c) {
            // Encodes the char with the platform default charset (UTF-8 on Android). ASCII and
            // two-byte characters count 1; three-byte ones, such as CJK, count 2.
            return String.valueOf(c).getBytes().length <= 2 ? 1 : 2;
        }

    }
}
