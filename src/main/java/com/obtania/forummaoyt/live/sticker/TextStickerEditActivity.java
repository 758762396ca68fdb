/*
 * Lets the user edit a text sticker in a live preview and hands the result back through a static
 * listener. onCreate wires an input field, a font-size seek bar, a horizontal color list, a style
 * group and an alignment group so that each change goes straight to the preview TextView. It then
 * restores the incoming TextStickerBean from the intent, or closes if there is none. Color and
 * style meet in updatePreviewTextColor, whose behaviour depends on the modifyTextBackgroundMode
 * flag set by the style group. Confirm, a tap outside the preview, and cancel or back end the
 * activity: either a new bean is built from the controls, or the original is reapplied, and then
 * onConfirm, enterDragMode or onCancel is called.
 */
package com.obtania.forummaoyt.live.sticker;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;

import java.io.Serializable;
import java.util.ArrayList;

public class TextStickerEditActivity extends BaseActivity {

    private EditText input;
    private TextView previewTextView;
    private View previewRoot;
    private SeekBar seekBar;
    private Adapter adapter;
    private RadioGroup textAlignRG;
    private RadioGroup textStyleRG;

    /**
     * Bean received at start. cancelEdit reapplies it to the preview to undo the edits, and it
     * stays null when the intent held no bean.
     */
    private TextStickerBean oriTextStickerBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.BLACK);
        setStatusBarTextColorMode(false);
        setContentView(R.layout.layout_activity_edit_text_sticker);
        Listener listener = new Listener();
        findViewById(R.id.root).setOnClickListener(listener);
        findViewById(R.id.preview_bg).setOnClickListener(listener);
        previewRoot = findViewById(R.id.preview_root);
        previewTextView = previewRoot.findViewById(R.id.text_preview);
        seekBar = findViewById(R.id.font_size_adjust);
        // Progress 0..50 is an offset over baseSize, so the preview spans 12 to 62 sp; progress 8
        // gives the bean default of 20.
        seekBar.setMax(50);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                previewTextView.setTextSize(progress + baseSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        input = findViewById(R.id.input_text);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The preview mirrors the input on every edit. The hint is set only while the
                // input is empty and cleared once text exists; the check skips setHint when the
                // hint is already empty.
                previewTextView.setText(s);
                if (s.length() <= 0) {
                    previewTextView.setHint(R.string.live_sticker_input_text);
                } else {
                    CharSequence hint = previewTextView.getHint();
                    if (hint != null && hint.length() > 0)
                        previewTextView.setHint("");
                }
            }
        });
        RecyclerView colorList = findViewById(R.id.color_list);
        colorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorList.setAdapter(adapter = new Adapter());
        initColors(adapter);

        textStyleRG = findViewById(R.id.text_style_rg);
        // Background mode is reset first, so the plain style, or a preview without a
        // GradientDrawable background, colors the text rather than the background. Both background
        // styles switch the mode on and reapply the current color, translucent only for
        // style_translucent; any other id clears the background and colors the text.
        textStyleRG.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            modifyTextBackgroundMode = false;
            int currentColor = adapter.getCurrentColor();
            Drawable background = previewTextView.getBackground();
            if (!(background instanceof GradientDrawable)) {
                return;
            }
            switch (checkedId) {
                case R.id.style_translucent:
                case R.id.style_with_bg:
                    modifyTextBackgroundMode = true;
                    updatePreviewTextColor(currentColor, R.id.style_translucent == checkedId);
                    break;
                default:
                    ((GradientDrawable) background).setColor(Color.TRANSPARENT);
                    previewTextView.setTextColor(currentColor);
            }
        });

        textAlignRG = findViewById(R.id.align_rg);
        textAlignRG.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> updatePreviewAlign(checkedId));

        // The caller passes the sticker to edit under this key. Without a TextStickerBean the
        // activity shows a failure toast and closes.
        Serializable serializableExtra = getIntent().getSerializableExtra("textStyleBean");
        if (serializableExtra instanceof TextStickerBean) {
            TextStickerBean textStickerBean = (TextStickerBean) serializableExtra;
            oriTextStickerBean = textStickerBean;
            input.setText(textStickerBean.text);
            if (textStickerBean.text != null && textStickerBean.text.length() > 0) {
                input.setSelection(textStickerBean.text.length());
            }
            // Converts the stored size back to a seek-bar offset, e.g. 20 - 12 = 8; the cast drops
            // any fraction.
            seekBar.setProgress((int) (textStickerBean.size - baseSize));
            // Background mode is still off here, so this only colors the text. The style check
            // below is what can move the color onto the background, through the style listener.
            adapter.selectColorIndex(textStickerBean.colorIndex, R.id.style_translucent == textStickerBean.styleId);
            textAlignRG.check(textStickerBean.gravityId);
            textStyleRG.check(textStickerBean.styleId);
            // The default -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so without the extra the
            // preview fills its parent; otherwise it takes the caller's width.
            int previewWidth = getIntent().getIntExtra("previewWidth", -1);
            ViewGroup.LayoutParams layoutParams = previewRoot.getLayoutParams();
            layoutParams.width = previewWidth;
            previewRoot.setLayoutParams(layoutParams);
        } else {
            toast(R.string.op_failed);
            finishAfterTransition();
        }
        previewRoot.findViewById(R.id.delete).setOnClickListener(listener);
        findViewById(R.id.cancel).setOnClickListener(listener);
        findViewById(R.id.confirm).setOnClickListener(listener);
        // panel_root gets the listener but has no case in onClick. It becomes clickable, so taps
        // on the panel are consumed and do nothing instead of reaching root.
        findViewById(R.id.panel_root).setOnClickListener(listener);
    }

    /**
     * One click handler shared by all the controls, dispatching on view id.
     */
    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm:
                    CharSequence text = previewTextView.getText();
                    if (textStickerListener != null) {
                        // Reports null when the preview was deleted (made invisible) or the text
                        // is empty; otherwise it reports a bean built from the controls.
                        if (previewRoot.getVisibility() == View.VISIBLE && text != null && text.length() > 0) {
                            textStickerListener.onConfirm(generateTextStickerBean());
                        } else {
                            textStickerListener.onConfirm(null);
                        }
                        finishAfterTransition();
                    }
                    break;
                case R.id.cancel:
                    cancelEdit();
                    finishAfterTransition();
                    break;
                case R.id.delete:
                    // Delete only hides the preview. Nothing is reported until confirm, which then
                    // sends null.
                    previewRoot.setVisibility(View.INVISIBLE);
                    break;
                // A tap outside the panel with visible, non-empty text hands the current bean to
                // enterDragMode and closes; otherwise the tap does nothing.
                case R.id.root:
                    if (previewRoot.getVisibility() == View.VISIBLE) {
                        text = previewTextView.getText();
                        if (text != null && text.length() > 0 && textStickerListener != null) {
                            textStickerListener.enterDragMode(generateTextStickerBean());
                            finishAfterTransition();
                        }
                    }
                    break;
                case R.id.preview_bg:
                    input.requestFocus();
                    break;
            }
        }
    }


    /**
     * Color swatch list. currentSelected is the selected index, starting at 0, and each change
     * calls notifyDataSetChanged so every row rebinds its selected state.
     */
    private class Adapter extends BaseRecyclerAdapter<Integer, ArrayList<Integer>> {

        private int strokeWidth = dp2px(1);
        private int currentSelected = 0;

        @Override
        protected ArrayList<Integer> getList() {
            return new ArrayList<>();
        }

        @Override
        protected int getLayoutId(int i) {
            return R.layout.layout_text_sticker_color;
        }

        public void selectColorIndex(int colorIndex, boolean translucent) {
            // Out-of-range indices are ignored, leaving the previous selection and the preview
            // color unchanged.
            if (colorIndex < 0 || colorIndex >= getItemCount()) return;
            currentSelected = colorIndex;
            updatePreviewTextColor(getCurrentColor(),translucent);
            notifyDataSetChanged();
        }

        public int getCurrentSelectedIndex() {
            return currentSelected;
        }

        public int getCurrentColor() {
            Integer colorObj = getDataAt(currentSelected);
            // Falls back to white when getDataAt yields null for the selected index.
            return colorObj == null ? Color.WHITE : colorObj;
        }

        @Override
        protected void onBindData(ViewHolder holder, int index, Integer item) {
            holder.getView(R.id.color_root).setSelected(index == currentSelected);
            //设置颜色
            Drawable background = holder.getView(R.id.color).getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(item);
                ((GradientDrawable) background).setStroke(strokeWidth, Color.WHITE == item ? 0xffb0b0b0 : item);
            }
        }

        @Override
        protected void onItemClick(int position, Integer item, ViewHolder holder) {
            super.onItemClick(position, item, holder);
            currentSelected = position;
            // Translucency follows whichever style radio is currently checked.
            updatePreviewTextColor(item, R.id.style_translucent == textStyleRG.getCheckedRadioButtonId());
            notifyDataSetChanged();
        }
    }

    /**
     * Fills the adapter once, from onCreate. Array order defines colorIndex, so reordering the
     * array changes which color a saved bean's colorIndex selects.
     */
    private void initColors(Adapter adapter) {
        int[] colors = {
                0xffffffff, 0xffcccccc, 0xff000000,
                0xfffe59a3, 0xfffe9999, 0xfffe6766,
                0xffc82131, 0xFFFE653D, 0xFFFDCD0A,
                0xFFA8FF00, 0xFF9AAA4F, 0xFF24C752,
                0xFF55D0B4, 0xFFC5C669, 0xFF669900,
                0xFF85A0CB, 0xFF444CCC, 0xFF8D72FF,
                0xFF8A2C9C, 0xFF3D0067, 0xFF3B1E32,
                0xFF223931, 0xFF172A30
        };
        for (int color : colors) {
            adapter.addData(color);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Smallest font size in sp; the seek-bar progress is added to it both for the preview and in
     * generateTextStickerBean.
     */
    private final int baseSize = 12;

    private void updatePreviewAlign(int selectId) {
        // Expects the preview TextView to sit in a FrameLayout, because of the cast. Any id other
        // than center or right aligns left.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewTextView.getLayoutParams();
        switch (selectId) {
            case R.id.align_center:
                layoutParams.gravity = Gravity.CENTER;
                break;
            case R.id.align_right:
                layoutParams.gravity = Gravity.RIGHT;
                break;
            default:
                layoutParams.gravity = Gravity.LEFT;
        }
        previewTextView.setLayoutParams(layoutParams);
    }

    /**
     * Set by the style listener to true for the two background styles. In that mode the chosen
     * color fills the text background and the text turns dark or white for contrast.
     */
    private boolean modifyTextBackgroundMode = false;

    private void updatePreviewTextColor(int color, boolean translucent) {
        // The cast holds because the mode is only turned on after the instanceof check in the
        // style listener. Masking with 0x66FFFFFF keeps RGB and caps alpha at 0x66, e.g.
        // 0xFFFE59A3 becomes 0x66FE59A3. Text turns 0xFF333333 on bright colors: white gives a
        // brightness of 255, which is above 128.
        if (modifyTextBackgroundMode) {
            ((GradientDrawable) previewTextView.getBackground())
                    .setColor(translucent ? (color & 0x66FFFFFF) : color);
            //是否是亮色
            if (getBrightness(color) > 128) {
                previewTextView.setTextColor(0xFF333333);
            } else {
                previewTextView.setTextColor(0xFFFFFFFF);
            }
        } else {
            previewTextView.setTextColor(color);
        }
    }

    /**
     * Serializable snapshot of a sticker, passed in through the intent and out to the listener.
     * gravityId and styleId hold radio button ids, not Gravity flags. color is stored alongside
     * colorIndex so that apply works without the color list.
     */
    public static class TextStickerBean implements Serializable {
        public String text = "";
        public float size = 12 + 8f;
        public int color = Color.WHITE;
        public int colorIndex = 0;
        public int gravityId = R.id.align_center;
        public int styleId = R.id.style_normal;

        /**
         * Applies text, size, gravity and style to any TextView. Gravity is set only under
         * FrameLayout params. Style and color are applied only when the background is a
         * GradientDrawable, with the same color and contrast rules as updatePreviewTextColor.
         */
        public void apply(TextView textView) {
            if (textView == null) return;
            textView.setText(text);
            textView.setTextSize(size);
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).gravity = getGravityId();
                textView.setLayoutParams(layoutParams);
            }
            Drawable background = textView.getBackground();
            if (!(background instanceof GradientDrawable)) {
                return;
            }
            switch (styleId) {
                case R.id.style_translucent:
                case R.id.style_with_bg:
                    ((GradientDrawable) background)
                            .setColor(R.id.style_translucent == styleId ? (color & 0x66FFFFFF) : color);

                    //是否是亮色
                    if (getBrightness(color) > 128) {
                        textView.setTextColor(0xFF333333);
                    } else {
                        textView.setTextColor(0xFFFFFFFF);
                    }
                    break;
                default:
                    ((GradientDrawable) background).setColor(Color.TRANSPARENT);
                    textView.setTextColor(color);
            }
        }

        /**
         * Maps the stored align radio id to a Gravity flag; unknown ids center.
         */
        public int getGravityId() {
            switch (gravityId) {
                case R.id.align_left:
                    return Gravity.LEFT;
                case R.id.align_right:
                    return Gravity.RIGHT;
                default:
                    return Gravity.CENTER;
            }
        }
    }

    public interface TextStickerListener {
        /**
         * Receives null when the sticker was deleted or left empty.
         */
        void onConfirm(TextStickerBean bean);

        void onCancel();

        void enterDragMode(TextStickerBean bean);
    }

    /**
     * Shared by all instances and the only channel for results; every call site checks it for
     * null.
     */
    private static TextStickerListener textStickerListener = null;

    public static void setTextStickerListener(TextStickerListener textStickerListener) {
        TextStickerEditActivity.textStickerListener = textStickerListener;
    }

    /**
     * Weighted luma in 0..255, using the RGB weights 0.299, 0.587 and 0.114, compared with 128 to
     * pick the text color. Pure red gives about 76, so the text turns white.
     */
    private static double getBrightness(int color) {
        return Color.red(color) * 0.299 +
                Color.green(color) * 0.587 +
                Color.blue(color) * 0.114;
    }

    @Override
    public void finish() {
        // Hides the keyboard on the way out and replaces the closing animation with the fade pair.
        hideImm(input);
        super.finish();
        overridePendingTransition(R.anim.text_sticker_activity_fade_in, R.anim.text_sticker_activity_fade_out); // 渐显渐出效果
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel: the original bean is restored and onCancel is sent before the
        // activity closes.
        cancelEdit();
        super.onBackPressed();
    }

    /**
     * Reapplies the original bean to the preview before reporting onCancel.
     */
    private void cancelEdit() {
        if (oriTextStickerBean != null) {
            oriTextStickerBean.apply(previewTextView);
        }
        if (textStickerListener != null) {
            textStickerListener.onCancel();
        }
    }

    /**
     * Builds a new bean from the current control state; oriTextStickerBean is not modified.
     */
    private TextStickerBean generateTextStickerBean() {
        TextStickerBean textStickerBean = new TextStickerBean();
        textStickerBean.size = seekBar.getProgress() + baseSize;
        textStickerBean.text = previewTextView.getText().toString();
        textStickerBean.color = adapter.getCurrentColor();
        textStickerBean.colorIndex = adapter.getCurrentSelectedIndex();
        textStickerBean.gravityId = textAlignRG.getCheckedRadioButtonId();
        textStickerBean.styleId = textStyleRG.getCheckedRadioButtonId();
        return textStickerBean;
    }
}
