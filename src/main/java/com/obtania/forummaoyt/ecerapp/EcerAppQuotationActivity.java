/*
 * Shows an inquiry form for the search results passed in by `start`, gathers a message, email,
 * phone and an optional meeting time with time zone, then submits them through `requestTools`.
 * `onCreate` rejects an empty list, fills the company list, derives `pidStr` and the subject
 * source, and sets a default meeting time two days ahead. The meeting time passes from the picker
 * into `tempMeetTimestamp`, and only a future value is committed to `meetTimestamp` and the label.
 * `submit` validates in a fixed order and sends a flat parameter map. A success swaps the form for
 * a confirmation view and makes `finish` report `RESULT_OK`.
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.RecyclerViewDivider;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class EcerAppQuotationActivity extends BaseActivity {

    /**
     * Owns the network requests for this screen and is released in `onDestroy`.
     */
    private final EcerAppRequestTools requestTools = new EcerAppRequestTools();

    /**
     * `meetTimestamp` is the committed meeting time, always rounded by `optTimestamp`;
     * `tempMeetTimestamp` holds the picker's value until confirm accepts it.
     */
    private long meetTimestamp = 0;
    private long tempMeetTimestamp = 0;

    /**
     * Set only when the server answers OK; `finish` reads it to choose the activity result.
     */
    private boolean submitOK = false;

    /**
     * Holds `companyId,productId` pairs joined by `#`, for example two products give `1,10#2,20`.
     */
    private String pidStr = "";
    private String firstProductName = "";

    private TextView submit;

    private ScrollView inquiryRoot;
    private View inquirySuccessRoot;
    private TextView sendEmailAddress;

    private EditText inputMessage;
    private EditText inputEmail;
    private EditText inputPhone;

    private View meetTimeTag;
    private TextView meetTimeView;
    private TextView timezone;
    private CheckBox needMeeting;
    private CheckBox needMoreSupplier;
    private View meetingTimeRoot;
    private View warningMeetTime;
    private TextView warningMessage;
    private TextView warningEmail;
    private TextView warningPhone;

    /**
     * Replaced in `onCreate` by the device's own offset, so this default is only seen before then.
     */
    private String timezoneSelected = "UTC+8";

    private TimePickerView timePicker;
    private TimezoneBottomSheetDialog timezoneBottomSheetMenu;

    /**
     * The list is cast to `Serializable`, so callers must pass a serializable list such as an
     * `ArrayList`. The request code comes back with `RESULT_OK` only after a successful submit.
     */
    public static void start(Activity activity, List<SearchResultBean> quotationList, int requestCode) {
        Intent intent = new Intent(activity, EcerAppQuotationActivity.class);
        intent.putExtra("quotationList", (Serializable) quotationList);
        activity.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_ecer_app_quatation);
        // A missing extra or one that is not a `List` becomes null, and null or empty input closes
        // the screen before any view is wired.
        final Serializable serializable = getIntent().getSerializableExtra("quotationList");
        final List<SearchResultBean> quotationList = serializable instanceof List ? (List<SearchResultBean>) serializable : null;
        if (quotationList == null || quotationList.size() <= 0) {
            toast(R.string.op_failed);
            finish();
            return;
        }
        final Listener listener = new Listener();
        findViewById(R.id.root).setOnClickListener(listener);
        findViewById(R.id.back).setOnClickListener(listener);
        findViewById(R.id.close).setOnClickListener(listener);
        findViewById(R.id.dismiss).setOnClickListener(listener);
        findViewById(R.id.step_0_root).setOnClickListener(listener);
        sendEmailAddress = findViewById(R.id.tip_will_send_email_address);
        inquiryRoot = findViewById(R.id.inquiry_root);
        inquirySuccessRoot = findViewById(R.id.inquiry_success_root);
        final RecyclerView recyclerView = findViewById(R.id.product_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        final RecyclerViewDivider dividers = new RecyclerViewDivider(1, getResources().getColor(R.color.divider));
        recyclerView.addItemDecoration(dividers);
        final Adapter adapter = new Adapter();
        adapter.setData(quotationList);
        recyclerView.setAdapter(adapter);
        // With three or more companies the list is capped at 200dp, so the form below stays
        // reachable.
        if (quotationList.size() >= 3) {
            final ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = dp2px(200);
            recyclerView.setLayoutParams(layoutParams);
        }
        pidStr = concatPidStr(quotationList);
        // Only the first product's name goes into the request subject, even when several products
        // are quoted.
        firstProductName = quotationList.get(0).productName;
        decorationTagRequired(findViewById(R.id.input_tag_message), R.string.str_ecer_app_tag_message);
        decorationTagRequired(findViewById(R.id.input_tag_email), R.string.str_ecer_app_tag_email);
        decorationTagRequired(findViewById(R.id.input_tag_phone), R.string.str_ecer_app_tag_phone);
        decorationTagRequired(findViewById(R.id.input_tag_meet_time), R.string.str_ecer_app_tag_meet_time);
        meetTimeTag = findViewById(R.id.input_tag_meet_time);
        meetTimeView = findViewById(R.id.input_meet_time);
        meetTimeView.setOnClickListener(listener);
        timezone = findViewById(R.id.input_time_zone);
        timezone.setOnClickListener(listener);
        meetingTimeRoot = findViewById(R.id.meeting_time_root);
        warningMeetTime = findViewById(R.id.warning_meet_time);
        needMeeting = findViewById(R.id.need_meeting);
        needMoreSupplier = findViewById(R.id.need_more_supplier);
        // The listener writes to `submit`, which is assigned only at the end of `onCreate`, so it
        // relies on being called after that. Hiding the meeting fields also clears any earlier
        // meeting-time warning.
        needMeeting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                meetTimeTag.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                meetingTimeRoot.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                warningMeetTime.setVisibility(View.GONE);
                submit.setText(isChecked ? R.string.str_ecer_app_submit_meeting : R.string.str_ecer_app_submit_inquiry);
            }
        });
        inputMessage = findViewById(R.id.input_message);
        warningMessage = findViewById(R.id.waring_message);
        initInputView(inputMessage, warningMessage);
        inputEmail = findViewById(R.id.input_email);
        warningEmail = findViewById(R.id.warning_email);
        initInputView(inputEmail, warningEmail);
        inputPhone = findViewById(R.id.input_phone0);
        warningPhone = findViewById(R.id.waring_phone0);
        initInputView(inputPhone, warningPhone);
        // This is the raw offset in whole hours, so daylight saving is ignored and integer
        // division drops half hours. For example, +5:30 gives 19800000 / 3600000 = 5, shown as
        // `UTC+5`. A negative offset prints its own minus sign, for example `UTC-5`.
        final int rawOffset = (TimeZone.getDefault().getRawOffset()) / 3600000;
        final String currentTimezoneStr = (rawOffset >= 0 ? "UTC+" : "UTC") + rawOffset;
        timezoneSelected = currentTimezoneStr;
        timezone.setText(currentTimezoneStr);
        // The default meeting is two days from now, rounded up to the next half hour by
        // `setSelectTime`.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        setSelectTime(calendar.getTimeInMillis());
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(listener);
    }

    @Override
    protected void onDestroy() {
        if (timezoneBottomSheetMenu != null) {
            timezoneBottomSheetMenu.dismiss();
        }
        timezoneBottomSheetMenu = null;
        if (timePicker != null) {
            timePicker.dismiss();
        }
        timePicker = null;
        requestTools.release();
        super.onDestroy();
    }

    /**
     * Wires each field so that focusing it scrolls the form and any edit hides its warning.
     */
    private void initInputView(EditText editText, TextView warningView) {
        // scroll view
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            final boolean isMessage = inputMessage == v;
            if (hasFocus) {
                // The scroll runs 150 ms after focus instead of at once. The message field scrolls
                // back to the top, and other fields go halfway down the scrollable range.
                postDelay(() -> {
                    if (isMessage) {
                        inquiryRoot.smoothScrollTo(0, 0);
                        return;
                    }
                    final View scrollChild = inquiryRoot.getChildAt(0);
                    // This is content height plus 40dp minus viewport height. For example, a child
                    // of 1200 px, a 40dp margin of 120 px and a viewport of 800 px give 520, so
                    // the view scrolls to 260. A value of 0 or less means the form fits and no
                    // scroll happens.
                    final int maxScrollY = scrollChild.getMeasuredHeight() + dp2px(40) - inquiryRoot.getHeight();
                    if (maxScrollY > 0) {
                        inquiryRoot.smoothScrollTo(0, maxScrollY / 2);
                    }
                }, 150);
            }
        });
        // warning
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change hides the warning, even one that leaves the input invalid; `submit`
                // shows it again if needed.
                warningView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Prefixes a `*` and colours only that first character red, marking the label as required.
     */
    private void decorationTagRequired(TextView textView, int stringRes) {
        final String tipString = getResources().getString(stringRes);
        final SpannableString span = new SpannableString("* " + tipString);
        span.setSpan(new ForegroundColorSpan(0xFFE02020), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
    }

    /**
     * Returns trimmed text, or an empty string when the field has no `Editable`, so callers never
     * get null.
     */
    private String getInput(@NonNull EditText editText) {
        final Editable editable = editText.getText();
        if (editable == null) {
            return "";
        }
        return editable.toString().trim();
    }

    /**
     * Each pair is written with a leading `#`, and `substring(1)` drops the first one. An empty
     * list would make `substring(1)` throw, but `onCreate` finishes before calling this with one.
     */
    private String concatPidStr(final List<SearchResultBean> quotationList) {
        final StringBuilder pids = new StringBuilder();
        for (SearchResultBean bean : quotationList) {
            pids.append("#").append(bean.companyId).append(",").append(bean.productId);
        }
        return pids.substring(1);
    }

    /**
     * Checks run in this order and stop at the first failure, which shows a toast and the matching
     * warning. The trimmed message must be 21 to 3000 characters, the email only needs an `@`, and
     * the phone is not checked. The meeting time is checked only when a meeting is requested.
     */
    private void submit() {
        final String message = getInput(inputMessage);
        if (message.length() <= 20 || message.length() > 3000) {
            toast(R.string.str_ecer_app_warning_message);
            warningMessage.setVisibility(View.VISIBLE);
            return;
        }
        final String email = getInput(inputEmail);
        if (!email.contains("@")) {
            toast(R.string.str_ecer_app_warning_email);
            warningEmail.setVisibility(View.VISIBLE);
            return;
        }
        final String phone = getInput(inputPhone);
        if (needMeeting.isChecked()) {
            if (!checkValidMeetTime(meetTimestamp)) {
                toast(R.string.str_ecer_app_warning_meet_time);
                warningMeetTime.setVisibility(View.VISIBLE);
                return;
            }
        }
        // The loading indicator is dismissed in `onFinally`, which runs after both the response
        // and error paths.
        showLoading();
        final Map<String, String> params = new HashMap<>();
        params.put("src", needMeeting.isChecked() ? "meeting" : "inquiry");
        params.put("subject", EcerAppRequestTools.concatSubject(firstProductName));
        params.put("message", message);
        params.put("email", email);
        params.put("tel", phone);
        params.put("pid", pidStr);
        if (needMeeting.isChecked()) {
            // The label holds `yyyy-MM-dd HH:mm`, so appending `:00` sends seconds too. The time
            // zone is sent alongside it only for meetings.
            params.put("meetingdate", meetTimeView.getText() + ":00");
            params.put("utcname", timezoneSelected);
        }
        // Both flags are always sent as `1` or `0`, whether or not a meeting was requested.
        params.put("match_meeting", needMeeting.isChecked() ? "1" : "0");
        params.put("match_serivce", needMoreSupplier.isChecked() ? "1" : "0");
        requestTools.submitInquiry(params, new DefaultObserverCallback<EcerAppResponse>() {
            @Override
            protected void onResponse(EcerAppResponse response, EcerAppResponse other) {
                // On success the form is hidden and the confirmation shows the email used, and
                // `submitOK` makes the later `finish` return `RESULT_OK`.
                if (response.isOK()) {
                    submitOK = true;
                    sendEmailAddress.setText(email);
                    inquiryRoot.setVisibility(View.GONE);
                    inquirySuccessRoot.setVisibility(View.VISIBLE);
                } else {
                    toast(R.string.op_failed);
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
            }

            @Override
            protected void onFinally(boolean isEmpty) {
                dismissLoading();
            }
        });
    }

    /**
     * Strictly later than the current clock; a time equal to now is rejected.
     */
    private boolean checkValidMeetTime(final long timestamp) {
        return timestamp > System.currentTimeMillis();
    }

    /**
     * Rounds the minutes up to the next half hour and keeps seconds and milliseconds. For example,
     * 10:17 becomes 10:30 and 10:45 becomes 11:00, while 10:00 and 10:30 stay the same.
     */
    private long optTimestamp(long timestamp) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        final int minutes = calendar.get(Calendar.MINUTE);
        if (minutes > 30) {
            calendar.add(Calendar.MINUTE, 60 - minutes);
        } else if (minutes > 0) {
            calendar.add(Calendar.MINUTE, 30 - minutes);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Both timestamps get the rounded value, so the picker's pending value matches what is shown.
     * The text uses the device's default zone, and `Locale.US` keeps the digits ASCII.
     */
    private void setSelectTime(long timestamp) {
        meetTimestamp = tempMeetTimestamp = optTimestamp(timestamp);
        final String timeShow = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(meetTimestamp));
        meetTimeView.setText(timeShow);
    }

    /**
     * A new picker is built on each call and starts from the committed time, or two days ahead if
     * none is set. Choices are limited to between now and six months ahead.
     */
    private void chooseMeetTime() {
        final Calendar calendar = Calendar.getInstance();
        if (meetTimestamp > 0) {
            calendar.setTimeInMillis(meetTimestamp);
        } else {
            calendar.add(Calendar.DAY_OF_YEAR, 2);
        }
        // 设置时间范围
        final Calendar c1 = Calendar.getInstance();
        final Calendar c2 = Calendar.getInstance();
        c2.add(Calendar.MONTH, 6);
        // Only records the wheel value. Nothing is committed until the confirm button validates
        // it.
        timePicker = new TimePickerBuilder(this, (Date date, View v) -> {
            tempMeetTimestamp = date.getTime();
        }).setLayoutRes(R.layout.layout_ecer_app_dialog_time_picker, v -> {
            v.findViewById(R.id.cancel).setOnClickListener(v1 -> {
                if (timePicker != null) {
                    timePicker.dismiss();
                }
            });
            v.findViewById(R.id.confirm).setOnClickListener(v1 -> {
                if (timePicker == null) return;
                // `returnData` pushes the current wheel value through the select callback above,
                // so `tempMeetTimestamp` is fresh before the check. A past time leaves the dialog
                // open with a toast.
                timePicker.returnData();
                if (!checkValidMeetTime(tempMeetTimestamp)) {
                    toast(R.string.str_ecer_app_warning_meet_time);
                    return;
                }
                setSelectTime(tempMeetTimestamp);
                if (timePicker != null) {
                    timePicker.dismiss();
                }
                warningMeetTime.setVisibility(View.GONE);
            });
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setLineSpacingMultiplier(3)
                .setDate(calendar)
                .setRangDate(c1, c2)
                .setLabel("", "", "", "", "", "")
                .isDialog(false)
                .build();
        timePicker.show();
    }

    /**
     * The menu is created once and reused. Each showing preselects the zone currently in
     * `timezoneSelected`.
     */
    private void showTimezoneSpinner() {
        if (timezoneBottomSheetMenu == null) {
            timezoneBottomSheetMenu = new TimezoneBottomSheetDialog(this);
            timezoneBottomSheetMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<TimezoneBottomSheetDialog.TimezoneBean>() {
                @Override
                public void onMenuItemClick(int position, TimezoneBottomSheetDialog.TimezoneBean value) {
                    // Picking a row updates both the stored zone sent with meetings and its label,
                    // then closes the menu.
                    timezoneSelected = value.timezoneStr;
                    timezone.setText(timezoneSelected);
                    timezoneBottomSheetMenu.dismiss();
                }

                @Override
                public void onConfirmClick(View view) {

                }

                @Override
                public void onCancelClick(View view) {

                }
            });
        }
        timezoneBottomSheetMenu.setCurrentTimezone(timezoneSelected);
        timezoneBottomSheetMenu.show();
    }

    /**
     * The result is set before `super.finish()` so the caller receives it. Otherwise the default
     * result is left as it is.
     */
    @Override
    public void finish() {
        if (submitOK) {
            setResult(RESULT_OK);
        }
        super.finish();
        overridePendingTransition(0, R.anim.ecer_app_quotation_activity_exit);
    }

    @Override
    protected boolean isHideKeyBoardEvent() {
        return false;
    }

    /**
     * Each row shows one result's company name and icon.
     */
    private static class Adapter extends BaseRecyclerAdapter<SearchResultBean, List<SearchResultBean>> {

        @Override
        protected List<SearchResultBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, SearchResultBean bean) {
            holder.setText(R.id.name, bean.companyName);
            LoadImage.loadImage(holder.getImageView(R.id.icon), bean.companyIcon);
        }

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_ecer_app_product_item;
        }
    }

    /**
     * A single click handler for every wired view, dispatched by view id.
     */
    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.root:
                case R.id.back:
                case R.id.close:
                case R.id.dismiss:
                    finish();
                    break;
                // `step_0_root` has its own listener, so taps on it hide the keyboard instead of
                // reaching `root`, which closes the screen.
                case R.id.step_0_root:
                    hideImm(v);
                    break;
                case R.id.submit:
                    submit();
                    break;
                case R.id.input_meet_time:
                    hideImm(v);
                    chooseMeetTime();
                    break;
                case R.id.input_time_zone:
                    showTimezoneSpinner();
                    break;
                default:
                    break;
            }
        }
    }
}
