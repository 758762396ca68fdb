/*
 * Wraps an AlertDialog.Builder so every dialog is built inside a styled base layout. The setters
 * pass their values to the shared builder and return this, so calls can be chained. setView
 * inflates the base layout, places the caller's view inside its custom area and hands the result
 * to the builder. create() supplies the plain base layout when no custom view was given, then
 * builds the dialog. Subclasses can swap the base layout by overriding getLayoutId.
 */
package com.obtania.forummaoyt.meet.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;

import com.obtania.forummaoyt.R;

public class MeetDialog {
    /**
     * Single builder shared by all setters; each call changes it in place, so one MeetDialog can
     * be tuned further through getBuilder().
     */
    private final AlertDialog.Builder builder;
    /**
     * Set by setView so that create() does not replace the custom layout with the plain one; it is
     * never reset.
     */
    private boolean hadCustomView = false;

    public MeetDialog(@NonNull Context context) {
        this(context, R.style.baseDialogStyle);
    }

    public MeetDialog(@NonNull Context context, @StyleRes int defaultThemeResId) {
        builder = new AlertDialog.Builder(context, defaultThemeResId);
    }

    /**
     * A view set directly on this builder is replaced in create() unless setView on this class was
     * called first.
     */
    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    public MeetDialog setTitle(@StringRes int resId) {
        builder.setTitle(resId);
        return this;
    }

    public MeetDialog setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public MeetDialog setMessage(@StringRes int resId) {
        builder.setMessage(resId);
        return this;
    }

    public MeetDialog setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public MeetDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public MeetDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        builder.setOnDismissListener(onDismissListener);
        return this;
    }

    public MeetDialog setNegativeButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(resId, listener);
        return this;
    }

    public MeetDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public MeetDialog setNeutralButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(resId, listener);
        return this;
    }

    public MeetDialog setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(text, listener);
        return this;
    }

    public MeetDialog setPositiveButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(resId, listener);
        return this;
    }

    public MeetDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public MeetDialog setView(View view) {
        return setView(view, false);
    }


    private View createStyleView() {
        // Inflated with the builder's context, so the dialog theme passed to the constructor
        // applies to the base layout; with no parent, the layout has no parent to attach to.
        return LayoutInflater.from(builder.getContext()).inflate(getLayoutId(), null);
    }

    /**
     * Each call inflates a fresh base layout; a second call replaces the first on the builder.
     */
    public MeetDialog setView(View view, boolean isNeedCancel) {
        hadCustomView = true;
        View root = createStyleView();
        // With isNeedCancel true the base layout's buttonPanel is set to GONE, leaving only the
        // custom area visible.
        if (isNeedCancel) {
            root.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
        }
        ViewGroup customRoot = root.findViewById(R.id.custom_root);
        // The custom container is made visible here so the supplied view shows inside the base
        // layout.
        customRoot.setVisibility(View.VISIBLE);
        customRoot.addView(view);
        builder.setView(root);
        return this;
    }

    public AlertDialog create() {
        if (!hadCustomView) {
            // Even a plain message dialog gets the base layout, so all dialogs from this class
            // share one frame.
            builder.setView(createStyleView());
        }
        return builder.create();
    }

    /**
     * Protected hook: create() and setView inflate whatever layout this returns.
     */
    protected int getLayoutId() {
        return R.layout.layout_meet_dialog_base_panel_with_button;
    }

}
