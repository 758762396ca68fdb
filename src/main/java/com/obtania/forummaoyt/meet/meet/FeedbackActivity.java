/*
 * Screen for sending free-text feedback with an optional contact field, each capped by a live
 * length counter. Text watchers keep the submit button enabled only while the feedback text is
 * non-empty, trim input past its limit, and let the keyboard's Go key on the contact field submit.
 * Submitting wraps both texts in a Feedback object, sends it through ReportUtils.report, and
 * closes the screen on success. Leaving with any typed text first asks for confirmation.
 */
package com.obtania.forummaoyt.meet.meet;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradanex.protobuf.utils.NetworkUtil;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.report.ReportResponse;
import com.obtania.forummaoyt.meet.report.ReportUtils;
import com.obtania.forummaoyt.meet.view.MeetDialog;

public class FeedbackActivity extends BaseActivity {

    /**
     * Limit for the feedback text; the contact field uses a fixed 50 instead.
     */
    public static final int TEXT_LENGTH_LIMIT = 200;
    private EditText content;
    private EditText contact;
    private TextView tipContentLength;
    private TextView tipContactLength;
    private View submit;

    /**
     * Kept so onDestroy can dismiss the exit confirmation if it is still showing.
     */
    private AlertDialog alertDialog;


    private class Feedback {
        public String report = "";
        public String contact = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_feedback);
        findViewById(R.id.back).setOnClickListener(v -> safeExit());
        init();
    }

    @Override
    public void onBackPressed() {
        safeExit();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog and the loading indicator from outliving the activity;
        // any errors are only logged.
        try {
            if (null != alertDialog) {
                alertDialog.dismiss();
            }
            alertDialog = null;
            dismissLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void confirmCancel() {
        // Hides the keyboard before the confirmation appears.
        hideImm(content);
        alertDialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_cancel_feedback)
                .setPositiveButton(R.string.confirm, (dialog, which) -> finish())
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .create();
        alertDialog.show();
    }

    private void safeExit() {
        // Text in either field triggers the confirmation; when both are empty the screen closes at
        // once.
        if (getString(content).length() > 0
                || getString(contact).length() > 0) {
            confirmCancel();
        } else {
            finish();
        }
    }

    /**
     * Reads a field's text without failing on nulls, returning an empty string when the view or
     * its text is missing.
     */
    private String getString(EditText editText) {
        if (null == editText) {
            return "";
        }
        Editable editable = editText.getText();
        return null == editable ? "" : editable.toString();
    }

    private void checkTextExceed(EditText editText, Editable editable) {
        checkTextExceed(editText, editable, TEXT_LENGTH_LIMIT);
    }

    private void checkTextExceed(EditText editText, Editable editable, int maxStringLength) {
        if (null == editable) {
            return;
        }
        final int length = editable.length();
        if (length > maxStringLength) {
            hideImm(editText);
            toast(R.string.tip_string_length_exceed);
            // Deferred with post because changing the text inside afterTextChanged would re-enter
            // the same watcher mid-callback. The setText call fires the watcher again with exactly
            // the limit, which no longer exceeds it. Example: pasting 230 characters into the
            // feedback field cuts it to the first 200, with the cursor at the end.
            editText.post(() -> {
                editText.setText(editable.subSequence(0, maxStringLength));
                editText.setSelection(maxStringLength);
            });
        }
    }

    private void init() {
        View rootView = findViewById(R.id.root);
        // Tapping outside the fields hides the keyboard.
        rootView.setOnClickListener(this::hideImm);
        tipContentLength = findViewById(R.id.tip_content_length);
        tipContactLength = findViewById(R.id.tip_contact_length);

        content = findViewById(R.id.content);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null == s) {
                    return;
                }
                final int length = s.length();
                final boolean enable = length > 0;
                submit.setEnabled(enable);
                // The contact keyboard offers Go only when there is feedback to send, which
                // matches the editor listener below.
                contact.setImeOptions(length > 0 ? EditorInfo.IME_ACTION_GO : 0);
                checkTextExceed(content, s);
                // Shows the length before truncation, for example 230/200, then 200/200 once the
                // posted trim fires this watcher again.
                tipContentLength.setText(length + "/" + TEXT_LENGTH_LIMIT);
            }
        });

        contact = findViewById(R.id.contact);
        contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null == s) {
                    return;
                }
                checkTextExceed(contact, s, 50);
                final int length = s.length();
                tipContactLength.setText(length + "/" + 50);
            }
        });
        contact.setOnEditorActionListener((view, id, key) -> {
            // Consumes only the Go action; other actions fall through to default handling.
            if (EditorInfo.IME_ACTION_GO == id) {
                doSubmit();
                return true;
            }
            return false;
        });
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(v -> doSubmit());
    }

    private void doSubmit() {
        hideImm(content);
        showLoading();
        // Disabled during the request so a second tap cannot send twice; both callbacks turn it
        // back on.
        submit.setEnabled(false);
        Feedback feedback = new Feedback();
        feedback.report = content.getText().toString();
        feedback.contact = contact.getText().toString();
        ReportUtils.report(feedback, new DefaultObserverCallback<ReportResponse>() {
            @Override
            protected void onResponse(ReportResponse raw, ReportResponse result) {
                dismissLoading();
                submit.setEnabled(true);
                toast(R.string.tip_feedback_success);
                finish();
            }

            @Override
            public void onError(Throwable t) {
                dismissLoading();
                submit.setEnabled(true);
                // Chooses the message by connectivity: a generic failure when online, a network
                // message when offline.
                if (NetworkUtil.isNetWorkAvalible(FeedbackActivity.this)) {
                    toast(R.string.op_failed);
                } else {
                    toast(R.string.bad_net);
                }
            }
        });
    }

    @Override
    public void hideImm(View view) {
        // Uses the given view's window token, so any view in this window works.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
