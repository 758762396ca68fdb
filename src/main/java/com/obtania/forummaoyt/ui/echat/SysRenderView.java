/*
 * A one-line notice row. inflater builds it detached from the list, onFinishInflate binds the text
 * view, and setContent fills it, so setContent only works after inflation.
 */
package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * Centered notice row: system messages (display type 7), and the adapters' fallback for a row
 * they cannot draw.
 */
public class SysRenderView extends LinearLayout {

    private TextView sysContent;

    public SysRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Built with attach false; the list adds it.
     */
    public static SysRenderView inflater(Context context, ViewGroup viewGroup) {
        return (SysRenderView) LayoutInflater.from(context).inflate(R.layout.sys_echat_item, viewGroup, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sysContent = (TextView) findViewById(R.id.sys_content);
    }

    public void setContent(String content) {
        // Null shows as empty, so a recycled row drops its old notice.
        sysContent.setText(content == null ? "" : content);
    }
}
