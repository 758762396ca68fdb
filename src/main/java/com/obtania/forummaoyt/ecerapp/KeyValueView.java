/*
 * A horizontal row with a key label and a value label, inflated into itself, that hides itself
 * when its value is empty.
 */
package com.obtania.forummaoyt.ecerapp;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class KeyValueView extends LinearLayout {

    private TextView key;
    private TextView value;

    public KeyValueView(Context context) {
        this(context, null);
    }

    public KeyValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // Inflating with this view as the root attaches the layout's children to it, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_view_ecer_app_key_value, this);
        key = findViewById(R.id.key);
        value = findViewById(R.id.value);
    }

    /**
     * The whole row turns GONE for a null or empty value, so rows without data take no space; the
     * key text is still set.
     */
    public void setKeyValue(String k, String v) {
        key.setText(k);
        value.setText(v);

        if (v != null && v.length() > 0) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Only turns fake bold on: passing false leaves that label as it is and never removes bold set
     * earlier.
     */
    public void setKeyValueBold(boolean boldKey, boolean boldValue) {
        if (boldKey) {
            TextPaint paint = key.getPaint();
            if(paint != null){
                paint.setFakeBoldText(true);
            }
        }
        if (boldValue) {
            TextPaint paint = value.getPaint();
            if(paint != null){
                paint.setFakeBoldText(true);
            }
        }
    }
}
