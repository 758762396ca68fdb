/*
 * A horizontal chat input bar: it inflates a layout holding an edit area, a text field and a send
 * button, keeps the button enabled only while the field has non-blank text, and on a send click
 * hands the trimmed text to an IChatInputListener and then clears the field. An optional length
 * limit is applied through an inner InputFilter. The filter weighs each char as 1 when its
 * default-charset encoding is at most two bytes and as 2 otherwise, and it cuts inserted text to
 * fit. The same listener is told when input arrives while the existing text is already at the
 * limit.
 */
package com.obtania.forummaoyt.live.chat;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obtania.forummaoyt.R;

public class ChatInputView extends LinearLayout {

    /**
     * Callbacks for the host: one receives trimmed, non-blank text on send, and the other is told
     * when the length filter rejects input because the limit is reached.
     */
    public interface IChatInputListener {
        void onSendTextClick(String inputText);

        void onInputLengthExceed(CharSequence source, int maxInputLength);
    }

    private EditText mTextInput;
    private View mSendText;
    private LengthFilter mInputLengthFilter;
    private IChatInputListener mChatInputListener;
    private ViewGroup mInputAreaRoot;

    public ChatInputView(Context context) {
        super(context);
        init(context);
    }

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
        // The findViewById lookups below depend on this inflation having run first.
        inflate(context, R.layout.live_chat_input_layout, this);

        mInputAreaRoot = findViewById(R.id.edit_area);
        ClickListener clickListener = new ClickListener();

        mSendText = findViewById(R.id.send_text);
        mSendText.setOnClickListener(clickListener);

        mTextInput = findViewById(R.id.text_input);
        mTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so input such as three spaces leaves the
                // send button disabled.
                boolean canSend = (s.toString().trim().length() > 0);
                mSendText.setEnabled(canSend);
            }
        });
    }

    public EditText getEditText() {
        return mTextInput;
    }

    public ViewGroup getInputAreaRootView(){
        return mInputAreaRoot;
    }

    /**
     * Moves the cursor to the end after replacing the text. A null text skips the selection step.
     */
    public void setEditText(CharSequence inputText) {
        mTextInput.setText(inputText);
        if (inputText != null) {
            mTextInput.setSelection(inputText.length());
        }
    }

    /**
     * The filter object is created on the first call only, so a later call with a different
     * maxLength keeps the first limit. setFilters also replaces any filters set on the field
     * before.
     */
    public void setMaxInputLength(int maxLength) {
        if (mInputLengthFilter == null) {
            mInputLengthFilter = new LengthFilter(maxLength);
        }

        InputFilter[] inputFilters = new InputFilter[]{mInputLengthFilter};
        mTextInput.setFilters(inputFilters);
    }

    public void setHint(int resId) {
        mTextInput.setHint(resId);
    }

    public void setHint(CharSequence hint) {
        mTextInput.setHint(hint);
    }

    public void setHintColor(int color) {
        mTextInput.setHintTextColor(color);
    }

    /**
     * Length is measured in weighted units from getCount, not in chars. Example with a limit of
     * 10: existing text "abcdefgh" weighs 8 and inserting "xyz" would make 11, so only 10 - 8 = 2
     * units fit and "xy" is inserted. When the existing text already weighs 10, any insertion
     * returns an empty string.
     */
    public class LengthFilter implements InputFilter {
        private final int maxLength;

        public LengthFilter(int max) {
            maxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
            // Builds the text as it would be without the range dstart..dend that this edit
            // replaces, so replacing a selection does not count the replaced part against the
            // limit.
            String dstString = dst.subSequence(0, dstart).toString()
                    + dst.subSequence(dend, dst.length()).toString();
            // The count covers the existing text without the range this edit replaces. So once the
            // remaining text is at the limit, every insertion is rejected and the listener is told.
            int dstCount = getCount(dstString);
            if (dstCount >= maxLength) {
                if (mChatInputListener != null) {
                    mChatInputListener.onInputLengthExceed(src, maxLength);
                }
                return "";
            }

            String sourceString = src.toString();
            int sourceCount = getCount(sourceString);
            int totalCount = sourceCount + dstCount;
            // Returning the source unchanged lets the whole insertion through.
            if (totalCount <= maxLength) {
                return src;
            }

            int supplementLength = maxLength - dstCount;
            if (supplementLength < 0) {
                mChatInputListener.onInputLengthExceed(src, maxLength);
            }
            return getByCount(sourceString, supplementLength);
        }

        /**
         * Takes chars from the start of src while their running weight stays within count, and
         * stops at the first char that would exceed it. A lighter char after a skipped heavy one
         * is therefore never picked up.
         */
        private String getByCount(String src, int count) {
            String result = "";
            char[] strs = src.toCharArray();
            int currentCount = 0;
            for (char c : strs) {
                int tempCount = currentCount + getCount(c);
                if (tempCount <= count) {
                    currentCount += getCount(c);
                    result += c;
                    continue;
                }
                break;
            }
            // A trailing high surrogate would be half of a surrogate pair, such as an emoji, so it
            // is dropped rather than inserted alone.
            if (result.length() > 0 && Character.isHighSurrogate(result.charAt(result.length() - 1))) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }
    }

    private static int getCount(String src) {
        int count = 0;
        char[] strs = src.toCharArray();
        for (char s : strs) {
            count += getCount(s);
        }
        return count;
    }

    /**
     * Weighs one char by the byte length of its default-charset encoding: one or two bytes weigh
     * 1, and more weigh 2. Under UTF-8 an ASCII letter is 1 byte and weighs 1, while a CJK
     * character is 3 bytes and weighs 2.
     */
    private static int getCount(char src) {
        String s = String.valueOf(src);
        byte[] each = s.getBytes();
        return each.length <= 2 ? 1 : 2;
    }

    /**
     * Showing first requests focus on the field, because the soft keyboard is shown for the
     * focused view. Hiding uses the field's window token.
     */
    private void showKeyboard(boolean show) {
        Object service = getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service instanceof InputMethodManager) {
            InputMethodManager inputMethodManager = (InputMethodManager) service;
            if (show) {
                mTextInput.requestFocus();
                inputMethodManager.showSoftInput(mTextInput, 0);
            }else {
                inputMethodManager.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Routes clicks by view id; only the send button is registered with this listener.
     */
    private class ClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send_text:
                    onSendTextClick();
                    break;
            }
        }
    }

    /**
     * Sends only when a listener is set and the trimmed text is non-empty, but the field is
     * cleared in every case, including when nothing was sent.
     */
    private void onSendTextClick() {
        Editable editable = mTextInput.getText();
        if (mChatInputListener != null && editable != null) {
            String inputText = editable.toString().trim();
            if (inputText.trim().length() > 0){
                mChatInputListener.onSendTextClick(inputText);
            }
        }
        mTextInput.setText("");
    }

    public void setChatInputListener(IChatInputListener listener) {
        mChatInputListener = listener;
    }
}
