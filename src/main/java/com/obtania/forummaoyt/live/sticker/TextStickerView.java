/*
 * Shows a placed text sticker as a FrameLayout that can be dragged vertically within a container.
 * It holds a visible TextView, plus an invisible copy inside a framed panel. apply styles both
 * from the same TextStickerBean, so the frame sizes itself to the text. setEditMode shows or hides
 * the frame and the delete icon, and touch handling tells a tap from a drag, reporting both
 * through StickerClickListener. lastY holds the stored position: resetPosition moves to the
 * initial offset, confirmPosition records the current Y and restorePosition returns to it.
 */
package com.obtania.forummaoyt.live.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class TextStickerView extends FrameLayout {

    /**
     * Invisible copy that only takes up space, so previewRoot's wrap-content height follows the
     * styled text.
     */
    private final TextView textViewForSize;
    private final TextView textView;
    private ImageView delete;
    private ViewGroup previewRoot;
    private float dX;
    private float dY;
    /**
     * Height in px used to clamp dragging. The owner sets it through setContainerHeight; 1920 is
     * used until then.
     */
    private int containerHeight = 1920;
    /**
     * Portion of a large sticker, in px, that must stay inside the container while dragging.
     */
    private final int maxRemainH = dp2px(50);
    /**
     * Y used by restorePosition; only resetPosition and confirmPosition change it.
     */
    private float lastY = 0;
    private boolean enableDrag = true;
    private boolean isMoveMode = false;
    private float downY = 0;

    public TextStickerView(Context context) {
        this(context, null);
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransitionName("textSticker");
        int padding = dp2px(15);
        previewRoot = new FrameLayout(context);
        previewRoot.setBackgroundResource(R.drawable.drawable_text_sticker_preview_bg);
        previewRoot.setPadding(padding, padding, padding, padding);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int dp10 = dp2px(10);
        params.setMargins(dp2px(30), dp10, dp2px(30), dp10);
        addView(previewRoot, params);

        textViewForSize = new TextView(context);
        int paddingHorizontal = dp2px(10);
        int paddingVertical = dp2px(6);
        textViewForSize.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        LayoutParams flp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        previewRoot.addView(textViewForSize, flp);
        textViewForSize.setVisibility(View.INVISIBLE);

        textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.drawable_live_sticker_text_preview_bg);
        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        flp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = dp2px(25);
        flp.bottomMargin = flp.topMargin;
        flp.leftMargin = dp2px(45);
        flp.rightMargin = flp.leftMargin;
        addView(textView, flp);

        //delete
        delete = new ImageView(context);
        delete.setImageResource(R.mipmap.icon_live_sticker_delete);
        flp = new LayoutParams(dp2px(20), dp2px(20));
        flp.gravity = Gravity.RIGHT;
        flp.rightMargin = dp2px(20);
        addView(delete, flp);
        delete.setOnClickListener(v -> {
            if (mStickerClickListener != null) {
                mStickerClickListener.onClickDelete();
            }
        });
    }

    private StickerClickListener mStickerClickListener;

    public void setStickerClickListener(StickerClickListener stickerClickListener) {
        mStickerClickListener = stickerClickListener;
    }

    public interface StickerClickListener {
        void onClickText();

        void onClickDelete();

        void onDrag(boolean dragging);
    }


    private float density = 0;

    /**
     * Rounds to the nearest pixel: at density 3, 15 dp gives 45.5, which becomes 45. Field
     * initializers run in declaration order, so density's own initializer clears the cache after
     * maxRemainH is computed, and the next call reads the metrics again.
     */
    protected int dp2px(int dp) {
        if (0 == density) {
            density = getResources().getDisplayMetrics().density;
        }
        return (int) (density * dp + 0.5f);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Null beans are ignored. Styling both views keeps the frame matched to the shown text.
     */
    public void apply(TextStickerEditActivity.TextStickerBean textStickerBean) {
        if (textStickerBean == null) return;
        textStickerBean.apply(textView);
        textStickerBean.apply(textViewForSize);
    }

    public void setContainerHeight(int containerHeight) {
        this.containerHeight = containerHeight;
    }

    /**
     * Starting Y, 60 dp in px, used by resetPosition.
     */
    private final int initY = dp2px(60);

    public void resetPosition() {
        lastY = initY;
        restorePosition();
    }

    public void restorePosition() {
        setY(lastY);
    }

    public void confirmPosition() {
        lastY = getY();
    }

    public void setEnableDrag(boolean enableDrag) {
        this.enableDrag = enableDrag;
    }

    public void setEditMode(boolean isEditMode) {
        delete.setVisibility(isEditMode ? VISIBLE : INVISIBLE);
        previewRoot.setVisibility(isEditMode ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With dragging disabled, touches are not consumed at all.
        if (!enableDrag) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoveMode = false;
                dX = 0;
                downY = event.getRawY();
                // Offset between the view's Y and the finger's raw Y, so the view keeps its grip
                // point while following the finger.
                dY = getY() - downY;
                break;

            case MotionEvent.ACTION_MOVE:
                if (isMoveMode) {
                    if (mStickerClickListener != null) {
                        mStickerClickListener.onDrag(true);
                    }
                } else {
                    // Drag mode starts once the finger has moved 10 px vertically from the down
                    // point. onDrag(true) is sent on the following move events, not on the one
                    // that crosses the threshold.
                    isMoveMode = Math.abs(event.getRawY() - downY) >= 10;
                }
                float rawY = event.getRawY() + dY;
                int viewHeight = getHeight();
                // Example with containerHeight 1920 and maxRemainH 150: an 80 px view is kept
                // within -40..1880, so at least half of it stays inside; a 400 px view is kept
                // within -250..1770, so 150 px stays visible.
                if (viewHeight / 2 < maxRemainH) {
                    //若太小，就允许移动出去一部分
                    if (rawY < -viewHeight / 2) {
                        rawY = -viewHeight / 2;
                    } else if (rawY > containerHeight - viewHeight / 2) {
                        rawY = containerHeight - viewHeight / 2;
                    }
                } else {
                    if (rawY < maxRemainH - viewHeight) {
                        rawY = maxRemainH - viewHeight;
                    } else if (rawY > containerHeight - maxRemainH) {
                        rawY = containerHeight - maxRemainH;
                    }
                }
                setY(rawY);
                break;

            case MotionEvent.ACTION_UP:
                // A release that never crossed the threshold counts as a tap on the text.
                if (isMoveMode) {
                    if (mStickerClickListener != null) {
                        mStickerClickListener.onDrag(false);
                    }
                } else {
                    if (mStickerClickListener != null) {
                        mStickerClickListener.onClickText();
                    }
                }
            // ACTION_UP falls through to here, so both release and cancel reset the gesture state.
            case MotionEvent.ACTION_CANCEL:
                isMoveMode = false;
                downY = 0;
                break;

            default:
                return super.onTouchEvent(event);
        }
        return true;
    }
}
