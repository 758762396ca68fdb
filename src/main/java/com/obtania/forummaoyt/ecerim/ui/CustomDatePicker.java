package com.obtania.forummaoyt.ecerim.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog of the profile screen (birthday). show(date) opens it on a "yyyy-MM-dd" date
 * (today when the text is not such a date) and no later than today; the chosen day goes to the
 * ResultHandler in the same "yyyy-MM-dd" form.
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String date);
    }

    private static final String FORMAT = "yyyy-MM-dd";

    private final Context context;
    private final ResultHandler handler;

    public CustomDatePicker(Context context, ResultHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void show(String date) {
        final SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setLenient(false);
        Calendar start = Calendar.getInstance();
        try {
            start.setTime(format.parse(date));
        } catch (ParseException | NullPointerException e) {
            // keeps today
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(year, month, dayOfMonth);
                if (handler != null) {
                    handler.handle(format.format(chosen.getTime()));
                }
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }
}
