/*
 * Lets the user pick a server environment from a bottom sheet menu. The constructor takes the
 * environment list and current name from the subclass, builds one label per environment with the
 * current one coloured and bold, and routes item clicks to onItemClick. Choosing a different
 * environment calls the subclass hook onEnvChanged first, then the optional listener. Labels are
 * built once, so the highlight reflects the environment current at construction.
 */
package com.obtania.forummaoyt.meet.protocol;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BottomSheetMenu;

import java.util.ArrayList;

public abstract class EnvTool {

    /**
     * Filled once in the constructor from getEnvs; its order sets both the menu order and the
     * match order in onItemClick.
     */
    private final ArrayList<AbsEnv> envs = new ArrayList<>();
    private final BottomSheetMenu<CharSequence> menu;
    private final int highlightColor;
    private OnEnvChangedListener mOnEnvChangedListener;

    /**
     * getEnvs and getCurrentEnvName are called from here, before any subclass constructor body
     * runs, so they must not rely on fields that body sets.
     */
    public EnvTool(Activity activity) {
        highlightColor = activity.getResources().getColor(R.color.colorPrimary);

        envs.addAll(getEnvs());

        menu = new BottomSheetMenu<>(activity);
        menu.setMenuItem(getEnvNames()).setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<CharSequence>() {
            @Override
            public void onMenuItemClick(int position, CharSequence item) {
                onItemClick(item);
            }

            @Override
            public void onCancelClick(View view) {

            }

            @Override
            public void onConfirmClick(View view) {

            }
        });
    }

    public void show() {
        menu.show();
    }

    private ArrayList<CharSequence> getEnvNames() {
        ArrayList<CharSequence> envNames = new ArrayList<>();

        CharSequence currentEnvName = getCurrentEnvName();

        for (AbsEnv env : envs) {
            // The label that matches the current name becomes a span with the primary colour and
            // bold style over its whole text.
            if (env.getEnvName().contentEquals(currentEnvName)) {
                SpannableString string = new SpannableString(currentEnvName);
                string.setSpan(new ForegroundColorSpan(highlightColor), 0,
                        currentEnvName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                string.setSpan(new StyleSpan(Typeface.BOLD), 0, currentEnvName.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                envNames.add(string);
            } else {
                envNames.add(env.getEnvName());
            }
        }

        return envNames;
    }

    private void onItemClick(CharSequence item) {
        for (AbsEnv env : envs) {
            // Acts on the first environment whose name equals the clicked label, and only if that
            // label differs from the current name; with Dev current, clicking Release switches,
            // while clicking Dev does nothing.
            if (env.getEnvName().equals(item.toString()) && !item.toString().contentEquals(getCurrentEnvName())) {
                onEnvChanged(env);
                OnEnvChangedListener onEnvChangedListener = mOnEnvChangedListener;
                if (onEnvChangedListener != null) onEnvChangedListener.onEnvChanged(env);
                break;
            }
        }
    }

    protected abstract ArrayList<AbsEnv> getEnvs();

    protected abstract CharSequence getCurrentEnvName();

    protected abstract void onEnvChanged(AbsEnv env);

    //region other modules : 切换环境监听事件
    public void setOnEnvChangedListener(OnEnvChangedListener listener) {
        mOnEnvChangedListener = listener;
    }

    public interface OnEnvChangedListener {
        void onEnvChanged(AbsEnv env);
    }
    //endregion

}
