/*
 * Runs a two-step contact form for one product, then a success panel, all in one layout whose
 * three step roots are shown one at a time. The launching screen passes the product name, icon,
 * pid and cid as Intent extras, and onCreate wires the inputs and buttons to a single Listener.
 * Pressing next checks the message and email and posts the first request. Its response supplies
 * qid, which the done button later sends with name, phone, company and gender in the second
 * request. Pressing done before a qid is stored only shows a failure toast.
 */
package com.obtania.forummaoyt.ecerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BottomSheetMenu;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EcerAppContactActivity extends BaseActivity {

    /**
     * Step 0 is a ScrollView because the focus handler scrolls it. The other two roots are plain
     * views that showAdditionalInfo and showSuccess switch on and off.
     */
    private ScrollView contactStepRoot0;
    private View contactStepRoot1;
    private View contactStepRoot2;
    private EditText inputMessage;
    private EditText inputEmail;
    private EditText inputPhone0;
    private TextView warningMessage;
    private TextView warningEmail;
    private TextView warningPhone0;

    private EditText inputName;
    private TextView warningName;
    private TextView genderView;
    private EditText inputPhone1;
    private TextView warningPhone1;
    private EditText inputCompany;
    private TextView warningCompany;

    private ImageView productIcon;
    private TextView productName;
    private TextView tagMessage;

    private final EcerAppRequestTools requestTools = new EcerAppRequestTools();

    private String pid;
    private String cid;
    /**
     * Stays null until the first request succeeds. submitAdditionalRequest rejects a null or empty
     * value, so done cannot reach the server before step 0 completes.
     */
    private String qid = null;

    /**
     * Sent as the gender field when the user never opens the menu. A menu pick overwrites it.
     */
    private String gender = "Mr.";

    private BottomSheetMenu<String> genderBottomSheetMenu;

    /**
     * Turns the int ids into decimal strings, so 42 becomes "42" and always passes the non-empty
     * check in onCreate.
     */
    public static void start(Activity a, String productName, String productIcon, int pid, int cid) {
        start(a, productName, productIcon, pid + "", cid + "");
    }

    /**
     * These extra keys must match the getStringExtra keys read in onCreate, or the screen closes
     * with a failure toast.
     */
    public static void start(Activity a, String productName, String productIcon, String pid, String cid) {
        Intent intent = new Intent(a, EcerAppContactActivity.class);
        intent.putExtra("productName", productName);
        intent.putExtra("productIcon", productIcon);
        intent.putExtra("pid", pid);
        intent.putExtra("cid", cid);
        a.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_ecer_app_contact_us);

        contactStepRoot0 = findViewById(R.id.contact_step_0);
        contactStepRoot1 = findViewById(R.id.contact_step_1);
        contactStepRoot2 = findViewById(R.id.contact_step_2);

        inputMessage = findViewById(R.id.input_message);
        warningMessage = findViewById(R.id.waring_message);
        // Only the three step-0 fields get scroll-on-focus, because only step 0 sits inside the
        // ScrollView. All six fields hide their warning when edited.
        initInputView(inputMessage, warningMessage, true);

        inputEmail = findViewById(R.id.input_email);
        warningEmail = findViewById(R.id.warning_email);
        initInputView(inputEmail, warningEmail, true);

        inputPhone0 = findViewById(R.id.input_phone0);
        warningPhone0 = findViewById(R.id.waring_phone0);
        initInputView(inputPhone0, warningPhone0, true);

        genderView = findViewById(R.id.gender);

        inputName = findViewById(R.id.input_name);
        warningName = findViewById(R.id.warning_name);
        initInputView(inputName, warningName, false);
        inputPhone1 = findViewById(R.id.input_phone1);
        warningPhone1 = findViewById(R.id.warning_phone1);
        initInputView(inputPhone1, warningPhone1, false);

        inputCompany = findViewById(R.id.input_company);
        warningCompany = findViewById(R.id.warning_company);
        initInputView(inputCompany, warningCompany, false);

        final Listener listener = new Listener();
        genderView.setOnClickListener(listener);
        findViewById(R.id.back).setOnClickListener(listener);
        findViewById(R.id.exit0).setOnClickListener(listener);
        findViewById(R.id.exit1).setOnClickListener(listener);
        findViewById(R.id.next).setOnClickListener(listener);
        findViewById(R.id.done).setOnClickListener(listener);
        findViewById(R.id.close).setOnClickListener(listener);

        // Tapping the empty background of step 0 hides the keyboard through hideImm.
        findViewById(R.id.step_0_root).setOnClickListener(listener);

        productIcon = findViewById(R.id.product_icon);
        productName = findViewById(R.id.product_name);

        String productNameString = getIntent().getStringExtra("productName");
        String productIconString = getIntent().getStringExtra("productIcon");

        productName.setText(productNameString);
        LoadImage.loadImage(productIcon, productIconString);

        tagMessage = findViewById(R.id.input_tag_message);
        // The span covers index 0 to 1, so only the leading asterisk turns red. This marks message
        // and email as the required fields, the two that submitContactRequest checks.
        SpannableString messageString = new SpannableString("* " + getResources().getString(R.string.str_ecer_app_tag_message));
        messageString.setSpan(new ForegroundColorSpan(0xffe02020), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tagMessage.setText(messageString);
        TextView tagEmail = findViewById(R.id.input_tag_email);
        SpannableString emailString = new SpannableString("* " + getResources().getString(R.string.str_ecer_app_tag_email));
        emailString.setSpan(new ForegroundColorSpan(0xffe02020), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tagEmail.setText(emailString);

        pid = getIntent().getStringExtra("pid");
        cid = getIntent().getStringExtra("cid");
        // Missing or empty ids close the screen at once. Nothing later in onCreate depends on
        // them.
        if (pid == null || pid.length() <= 0 || cid == null || cid.length() <= 0) {
            toast(R.string.op_failed);
            finish();
        }
    }

    @Override
    protected boolean isHideKeyBoardEvent() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Dismisses a menu that is still showing before the reference is dropped, so it is not
        // left attached to a destroyed activity.
        if (genderBottomSheetMenu != null) {
            genderBottomSheetMenu.dismiss();
        }
        genderBottomSheetMenu = null;
        requestTools.release();
        super.onDestroy();
    }

    /**
     * scrollOnFocus is true only for fields inside contactStepRoot0. Passing true for a step-1
     * field would scroll the hidden step-0 view.
     */
    private void initInputView(final EditText inputView, final TextView warningView, final boolean scrollOnFocus) {
        if (scrollOnFocus) {
            inputView.setOnFocusChangeListener((v, hasFocus) -> {
                // The message field scrolls to a fixed 80dp offset. Email and phone instead scroll
                // far enough to bring the bottom of the content, plus 40dp, into view.
                final boolean isMessage = (inputMessage == v);
                if (hasFocus) {
                    // Scroll the focused field into view once the keyboard has appeared
                    postDelay(() -> {
                        if (isMessage) {
                            contactStepRoot0.smoothScrollTo(0, dp2px(80));
                        } else {
                            // Example: content 900px tall, 40dp equal to 120px at 3x density, and
                            // a viewport 700px tall give a distance of 320, so the view scrolls
                            // 320px. When the content already fits, distance is zero or less and
                            // nothing moves.
                            int distance = contactStepRoot0.getChildAt(0).getMeasuredHeight()
                                    + dp2px(40) - contactStepRoot0.getHeight();
                            if (distance > 0) {
                                contactStepRoot0.smoothScrollTo(0, distance);
                            }
                        }
                    }, 150);
                }
            });
        }
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the warning, so a warning shown by a failed check stays visible
                // only until the user types in that field.
                warningView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A null Editable is treated as empty. Trimming means input made only of spaces also comes
     * back empty.
     */
    private String getInput(EditText inputView) {
        Editable editable = inputView.getText();
        if (editable == null) {
            return "";
        }
        return editable.toString().trim();
    }

    private void submitContactRequest() {
        String message = getInput(inputMessage);
        // Length is measured after trimming, so the message must be 21 to 3000 characters long. A
        // 20-character message fails and a 21-character one passes.
        if (message.length() <= 20 || message.length() > 3000) {
            toast(R.string.str_ecer_app_warning_message);
            warningMessage.setVisibility(View.VISIBLE);
            return;
        }
        String email = getInput(inputEmail);
        // Only the presence of '@' is checked, so "a@" passes.
        if (!email.contains("@")) {
            toast(R.string.str_ecer_app_warning_email);
            warningEmail.setVisibility(View.VISIBLE);
            return;
        }
        // The phone is optional and is sent as it is, even when empty.
        String phone0 = getInput(inputPhone0);
        showLoading();
        Map<String, String> map = new HashMap<>();
        map.put("message", message);
        map.put("email", email);
        map.put("tel", phone0);
        map.put("pid", pid);
        map.put("cid", cid);
        // The subject is built from the product name shown on screen, which onCreate set from the
        // extra.
        map.put("subject", EcerAppRequestTools.concatSubject(productName.getText()));
        requestTools.postContactMessage(map, new DefaultObserverCallback<EcerAppResponse>() {
            @Override
            protected void onResponse(EcerAppResponse response, EcerAppResponse originalResponse) {
                if (response.isOK()) {
                    try {
                        // optString returns an empty string when "qid" is missing, and
                        // submitAdditionalRequest later rejects that. A parse failure keeps the
                        // user on step 0 with a toast.
                        JSONObject _response = new JSONObject(response.data);
                        qid = _response.optString("qid");
                        // Moves to step 1 and carries the step-0 phone over to prefill the second
                        // phone field.
                        showAdditionalInfo(phone0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toast(R.string.op_failed);
                    }
                } else {
                    toast(R.string.op_failed);
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
            }

            @Override
            protected void onFinally(boolean success) {
                dismissLoading();
            }
        });
    }

    /**
     * Receives the qid field through the Listener. The rest of the request comes from the step-1
     * inputs and the gender field.
     */
    private void submitAdditionalRequest(String qid) {
        if (qid == null || qid.length() <= 0) {
            toast(R.string.op_failed);
            return;
        }
        // None of the step-1 fields is checked, so empty name, phone or company values are sent as
        // empty strings.
        String name = getInput(inputName);
        String tel = getInput(inputPhone1);
        String company = getInput(inputCompany);
        showLoading();
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("tel", tel);
        map.put("company", company);
        map.put("gender", gender);
        map.put("qid", qid);
        requestTools.postContactMessageAdditional(map, new DefaultObserverCallback<EcerAppResponse>() {
            @Override
            protected void onResponse(EcerAppResponse response, EcerAppResponse originalResponse) {
                if (response.isOK()) {
                    // Only a successful response switches to the success panel. A failure leaves
                    // step 1 visible, so done can be pressed again with the same qid.
                    showSuccess();
                } else {
                    toast(R.string.op_failed);
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
            }

            @Override
            protected void onFinally(boolean success) {
                dismissLoading();
            }
        });
    }

    private void showAdditionalInfo(final String phone0) {
        contactStepRoot0.setVisibility(View.GONE);
        contactStepRoot1.setVisibility(View.VISIBLE);
        contactStepRoot2.setVisibility(View.GONE);
        // Overwrites anything already in the second phone field with the step-0 value.
        inputPhone1.setText(phone0);
    }

    private void showSuccess() {
        contactStepRoot0.setVisibility(View.GONE);
        contactStepRoot1.setVisibility(View.GONE);
        contactStepRoot2.setVisibility(View.VISIBLE);
    }

    private void showGenderSpinner() {
        // The menu is built once and reused on later taps. onDestroy dismisses it and clears the
        // reference.
        if (genderBottomSheetMenu == null) {
            genderBottomSheetMenu = new BottomSheetMenu<>(this);
            genderBottomSheetMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<String>() {
                @Override
                public void onMenuItemClick(int position, String itemData) {
                    // The stored value and the label are set together, so the label always shows
                    // what will be sent.
                    gender = itemData;
                    genderView.setText(itemData);
                    genderBottomSheetMenu.dismiss();
                }

                @Override
                public void onConfirmClick(View v) {

                }

                @Override
                public void onCancelClick(View v) {

                }
            });
            genderBottomSheetMenu.setMenuItem(new String[]{"Mr.", "Mrs.", "Miss.", "Ms."});
        }
        genderBottomSheetMenu.show();
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // These four buttons close the screen without saving anything that was entered.
                case R.id.back:
                case R.id.close:
                case R.id.exit0:
                case R.id.exit1:
                    finish();
                    break;
                case R.id.next:
                    submitContactRequest();
                    break;
                case R.id.done:
                    submitAdditionalRequest(qid);
                    break;
                case R.id.gender:
                    showGenderSpinner();
                    break;
                case R.id.step_0_root:
                    hideImm(view);
                    break;
            }
        }
    }
}
