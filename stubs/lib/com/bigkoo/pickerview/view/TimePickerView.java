/* Stand-in for Android-PickerView 4.1.x (not served by any registry), written from the app's calls. */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * A dialog with the custom layout on top and one NumberPicker per shown field (year, month, day,
 * hour, minute, second). The selection is kept inside the range; returnData() reports it.
 */
public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final OnTimeSelectListener mListener;
    private final Calendar mStart;
    private final Calendar mEnd;
    private final boolean mCyclic;
    private final boolean mIsDialog;
    private final NumberPicker[] mPickers = new NumberPicker[6];
    private final View mRoot;
    private final Dialog mDialog;
    private Calendar mSelected = Calendar.getInstance();

    public TimePickerView(Context context, OnTimeSelectListener listener, int layoutRes, CustomListener customListener,
                          boolean[] type, boolean outSideCancelable, boolean cyclic, Calendar date,
                          Calendar start, Calendar end, String[] labels, boolean isDialog) {
        mListener = listener;
        mStart = start;
        mEnd = end;
        mCyclic = cyclic;
        mIsDialog = isDialog;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        if (layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(layoutRes, root, false);
            root.addView(custom);
            if (customListener != null) customListener.customLayout(custom);
        } else {
            // With no custom layout this stub adds only an OK button that returns the data and
            // dismisses, unlike the library, whose default layout has its own cancel and submit
            // buttons.
            Button ok = new Button(context);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(v -> {
                returnData();
                dismiss();
            });
            root.addView(ok);
        }
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        int[] min = {start != null ? start.get(Calendar.YEAR) : 1900, 1, 1, 0, 0, 0};
        int[] max = {end != null ? end.get(Calendar.YEAR) : 2100, 12, 31, 23, 59, 59};
        for (int i = 0; i < 6; i++) {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(min[i]);
            picker.setMaxValue(max[i]);
            picker.setWrapSelectorWheel(cyclic);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setOnValueChangedListener((p, oldValue, newValue) -> onPicked());
            mPickers[i] = picker;
            if (type == null || (i < type.length && type[i])) {
                row.addView(picker);
                if (labels != null && i < labels.length && !TextUtils.isEmpty(labels[i])) {
                    TextView label = new TextView(context);
                    label.setText(labels[i]);
                    row.addView(label);
                }
            }
        }
        root.addView(row);
        mRoot = root;
        if (date != null) mSelected.setTimeInMillis(date.getTimeInMillis());
        clampAndShow();
        // This stub always builds a Dialog; with isDialog false it only moves that dialog to the
        // bottom, unlike the library, which then attaches the picker as a panel to the activity's
        // decor view.
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.setCanceledOnTouchOutside(outSideCancelable);
        if (!isDialog && mDialog.getWindow() != null) mDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void onPicked() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mPickers[0].getValue(), mPickers[1].getValue() - 1, 1);
        int day = Math.min(mPickers[2].getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, mPickers[3].getValue());
        c.set(Calendar.MINUTE, mPickers[4].getValue());
        c.set(Calendar.SECOND, mPickers[5].getValue());
        mSelected = c;
        clampAndShow();
    }

    private void clampAndShow() {
        if (mStart != null && mSelected.before(mStart)) mSelected = (Calendar) mStart.clone();
        if (mEnd != null && mSelected.after(mEnd)) mSelected = (Calendar) mEnd.clone();
        mPickers[2].setMaxValue(mSelected.getActualMaximum(Calendar.DAY_OF_MONTH));
        mPickers[2].setWrapSelectorWheel(mCyclic);
        for (int i = 0; i < 6; i++) {
            mPickers[i].setValue(mSelected.get(FIELDS[i]) + (i == 1 ? 1 : 0));
        }
    }

    public void show() {
        mDialog.show();
        if (!mIsDialog && mDialog.getWindow() != null) {
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /** Passes the selected time to the OnTimeSelectListener. */
    public void returnData() {
        if (mListener != null) mListener.onTimeSelect(mSelected.getTime(), mRoot);
    }
}
