/*
 * Overlays an editor for one image sticker (held by a StickerView) and an optional text sticker on
 * a canvas, and reports the committed result as a bitmap. Clicking or dragging a sticker calls
 * show(), which dims the panel and reveals cancel and confirm. Confirm commits the current
 * sticker's matrix or text bean and sends a snapshot of rootView through OnEditConfirmListener;
 * cancel puts the last committed state back. Text is edited in TextStickerEditActivity, whose
 * static listener reports back. With a shared-element transition, the `state` field holds the
 * confirm back until the exit transition ends.
 */
package com.obtania.forummaoyt.live.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.sticker.view.DrawableSticker;
import com.obtania.forummaoyt.live.sticker.view.Sticker;
import com.obtania.forummaoyt.live.sticker.view.StickerView;

import java.util.List;

public class StickerOperationPanel extends FrameLayout {

    /**
     * Small state machine. NONE lets confirm run; WAIT means a text edit returned during a
     * shared-element transition; PENDING means that transition ended and a confirm click is due.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_WAIT_SHARE_ELEMENT_ANIMATION_END = 1;
    private static final int STATE_PENDING_NOTIFY_STICKER_READY_2_TEXTURE = 2;

    private ViewGroup rootView;
    private StickerView stickerView;

    private TextStickerView textSticker;
    private View cancelBtn;
    private View confirmBtn;
    /**
     * Starts as the screen width and is replaced by setStickerCanvasSize; it is sent to the text
     * editor as previewWidth.
     */
    private int stickerCanvasWidth = 1080;
    private int state = STATE_NONE;
    private boolean isShareElementMode = false;
    /**
     * A delete during editing is deferred: the committed holders stay until confirm, so cancel can
     * bring the sticker back.
     */
    private boolean pendingDeleteSticker = false;

    /**
     * Last confirmed image sticker and a copy of its matrix, which restoreState reapplies on
     * cancel.
     */
    private Sticker imageStickerHolder = null;
    private final Matrix matrixHolder = new Matrix();
    /**
     * Chooses whether saveState, clearState and restoreState act on the text sticker or the image
     * sticker.
     */
    private boolean isTextMode = false;
    /**
     * Committed text bean, as opposed to pendingTextStickerBean, which is the bean from the latest
     * enterDragMode and becomes committed only on confirm.
     */
    private TextStickerEditActivity.TextStickerBean textStickerBeanHolder = null;
    private TextStickerEditActivity.TextStickerBean pendingTextStickerBean = null;

    /**
     * Semi-transparent black, applied as the background only while the panel is shown.
     */
    private final Drawable backgroundDrawable = new ColorDrawable(0x88000000);
    /**
     * Gates both drawing of children and touch consumption.
     */
    private boolean isShown = false;
    private OnEditConfirmListener mOnEditConfirmListener;

    public void setOnEditConfirmListener(OnEditConfirmListener l){
        this.mOnEditConfirmListener = l;
    }

    public interface OnEditConfirmListener{

        void onConfirm();

        void onCancel();

        /**
         * Receives false whenever editing starts or the canvas is resized, and true once the
         * snapshot is current.
         */
        void onStickerReadyChanged(boolean ready);

        /**
         * Gets a snapshot of rootView, plus flags telling whether a committed text bean or image
         * sticker exists at that moment.
         */
        void updateStickerBitmap(Bitmap bitmap, boolean isText, boolean isImage);

    }

    public StickerOperationPanel(Context context) {
        this(context, null);
    }

    public StickerOperationPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerOperationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Screen width in pixels, used until a real canvas size is set.
        stickerCanvasWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Inflating with this as the parent attaches the layout directly to the panel.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_view_sticker_panel, this);
        rootView = root.findViewById(R.id.sticker_root);
        stickerView = root.findViewById(R.id.sticker_container_view);
        stickerView.configDefaultIcons();
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {

            @Override
            public void onStickerAdded(Sticker sticker) {

            }

            // Enters image editing: unlocks the StickerView and turns off the text sticker's edit
            // and drag, so only the image reacts.
            @Override
            public void onStickerClicked(Sticker sticker) {
                if (mOnEditConfirmListener != null) {
                    mOnEditConfirmListener.onStickerReadyChanged(false);
                }
                show();
                stickerView.setLocked(false);
                isTextMode = false;
                if (textSticker != null) {
                    textSticker.setEditMode(false);
                    textSticker.setEnableDrag(false);
                }
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
                pendingDeleteSticker = true;
            }

            // Starting a drag enters edit mode exactly as a click does.
            @Override
            public void onStickerDragStart(Sticker sticker) {
                onStickerClicked(sticker);
            }

            @Override
            public void onStickerDragFinished(Sticker sticker) {

            }

            @Override
            public void onStickerZoomFinished(Sticker sticker) {

            }

            @Override
            public void onStickerFlipped(Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(Sticker sticker) {

            }

        });

        cancelBtn = root.findViewById(R.id.cancel);
        // Restores the committed state first. In STATE_NONE the trailing notifyReady2Texture
        // reports ready; while a transition is awaited it does nothing.
        cancelBtn.setOnClickListener(v -> {
            restoreState();
            if (mOnEditConfirmListener != null) {
                mOnEditConfirmListener.onCancel();
            }
            notifyReady2Texture();
        });
        confirmBtn = root.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(v -> {
            // Clicks arriving while state is not NONE are ignored. The text-activity callbacks
            // rely on this to defer confirm until the transition ends.
            if (mOnEditConfirmListener != null && state == STATE_NONE) {
                cancelBtn.setVisibility(GONE);
                confirmBtn.setVisibility(GONE);
                // A pending delete drops the committed sticker before saving. For images,
                // saveState then returns early if nothing is current, leaving the holder null.
                if (pendingDeleteSticker) {
                    clearState();
                }
                pendingDeleteSticker = false;
                saveState(stickerView.getCurrentSticker());

                stickerView.setLocked(true);
                // The snapshot is taken after locking and before onConfirm, so the listener
                // already has the bitmap when onConfirm fires.
                notifyNewStickerBitmap();
                mOnEditConfirmListener.onConfirm();
                notifyReady2Texture();
                // The pending bean is promoted only after the bitmap has been sent, so the isText
                // flag above reflects the previous committed bean.
                if (isTextMode) {
                    if (pendingTextStickerBean != null) {
                        textStickerBeanHolder = pendingTextStickerBean;
                    }
                }
                pendingTextStickerBean = null;
            }
        });

        if (context instanceof FragmentActivity){
            final FragmentActivity activity = (FragmentActivity) context;
            // When the text activity returns through a scene transition, this callback moves WAIT
            // to PENDING. The posted notifyReady2Texture then performs the deferred confirm click.
            activity.setExitSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                    if (STATE_WAIT_SHARE_ELEMENT_ANIMATION_END == state){
                        state = STATE_PENDING_NOTIFY_STICKER_READY_2_TEXTURE;
                        StickerOperationPanel.this.post(() -> notifyReady2Texture());
                    }
                }

            });
        }

        // The listener is static on the activity class, so only one panel receives its callbacks;
        // release() unregisters it.
        TextStickerEditActivity.setTextStickerListener(new TextStickerEditActivity.TextStickerListener() {
            @Override
            public void onCancel() {
                // With a shared-element transition, state becomes WAIT, so the click below
                // restores state but leaves the ready signal to the transition end.
                if (isShareElementMode){
                    state = STATE_WAIT_SHARE_ELEMENT_ANIMATION_END;
                }else{
                    state = STATE_NONE;
                }
                cancelBtn.performClick();
            }

            @Override
            public void onConfirm(TextStickerEditActivity.TextStickerBean text) {
                if (isShareElementMode){
                    state = STATE_WAIT_SHARE_ELEMENT_ANIMATION_END;
                }else{
                    state = STATE_NONE;
                }
                textStickerBeanHolder = text;
                // A null bean means the text was removed: its view is dropped and the result
                // confirmed at once.
                if (textStickerBeanHolder == null){
                    if (textSticker != null){
                        rootView.removeView(textSticker);
                        textSticker = null;
                    }
                    confirmBtn.performClick();
                }else {
                    enterDragMode(text);
                    // Posted so the confirm runs after this callback returns, once the text view
                    // has been created and applied.
                    post(() -> confirmBtn.performClick());
                }

            }

            @Override
            public void enterDragMode(TextStickerEditActivity.TextStickerBean text) {
                // The TextStickerView is created on the first call only; later calls just apply
                // the new bean.
                pendingTextStickerBean = text;
                if (textSticker == null) {
                    textSticker = new TextStickerView(getContext());
                    textSticker.setStickerClickListener(new TextStickerView.StickerClickListener() {
                        @Override
                        public void onClickDelete() {
                            // Only hidden, not removed, so restoreState can make it visible again
                            // on cancel.
                            pendingDeleteSticker = true;
                            if (textSticker != null){
                                textSticker.setVisibility(INVISIBLE);
                            }
                        }

                        @Override
                        public void onClickText() {
                            // Reopens the editor with the uncommitted text when there is one, then
                            // enters drag mode if the panel is not already shown.
                            if (pendingTextStickerBean != null){
                                textStickerBeanHolder = pendingTextStickerBean;
                            }
                            addText();

                            if (!isShown){
                                onDrag(true);
                            }
                        }

                        @Override
                        public void onDrag(boolean drag) {
                            // Only the first drag while hidden enters text editing; it locks the
                            // image stickers so touches go to the text.
                            if (!isShown && drag) {
                                if (mOnEditConfirmListener != null) {
                                    mOnEditConfirmListener.onStickerReadyChanged(false);
                                }
                                show();
                                if (textSticker != null) {
                                    isTextMode = true;
                                    stickerView.setLocked(true);
                                    textSticker.setEnableDrag(true);
                                    textSticker.setEditMode(true);
                                }
                            }
                        }
                    });

                    // The height comes from the panel's current layout and is 0 if the panel has
                    // not been measured yet.
                    textSticker.setContainerHeight(getHeight() - getPaddingBottom());
                    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Adds the view at index 1, above the first child; an empty rootView takes it
                    // at index 0.
                    if (rootView.getChildCount() <= 0) {
                        rootView.addView(textSticker, lp);
                    }else {
                        rootView.addView(textSticker, 1, lp);
                    }
                    textSticker.resetPosition();
                }

                textSticker.apply(text);
            }
        });
    }

    /**
     * Resizes rootView to the canvas. If anything is committed, it reports not-ready, then
     * re-snapshots on a later loop pass, after the new size has been laid out, and reports ready
     * again.
     */
    public void setStickerCanvasSize(float width, float height){
        stickerCanvasWidth = (int) width;
        if (textSticker != null){
            textSticker.resetPosition();
            textSticker.setContainerHeight((int) height);
        }
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        lp.width = stickerCanvasWidth;
        lp.height = (int) height;
        rootView.setLayoutParams(lp);
        if (textStickerBeanHolder != null || imageStickerHolder != null){
            if (mOnEditConfirmListener != null){
                mOnEditConfirmListener.onStickerReadyChanged(false);
            }
            StickerOperationPanel.this.post(() -> {
                notifyNewStickerBitmap();
                if (mOnEditConfirmListener != null) {
                    mOnEditConfirmListener.onStickerReadyChanged(true);
                }
            });
        }
    }

    private void notifyNewStickerBitmap(){
        if (mOnEditConfirmListener != null){
            boolean isText = textStickerBeanHolder != null;
            boolean isImage = imageStickerHolder != null;
            mOnEditConfirmListener.updateStickerBitmap(clipBitmap(rootView), isText, isImage);
        }
    }

    /**
     * Without a listener, it only resets state. In NONE it reports ready. In PENDING it returns to
     * NONE and replays the confirm that was blocked earlier. In WAIT it does nothing.
     */
    private void notifyReady2Texture(){
        if (mOnEditConfirmListener == null){
            state = STATE_NONE;
        }else{
            if (state == STATE_NONE) {
                mOnEditConfirmListener.onStickerReadyChanged(true);
            }else if (STATE_PENDING_NOTIFY_STICKER_READY_2_TEXTURE == state){
                state = STATE_NONE;
                confirmBtn.performClick();
            }
        }
    }

    /**
     * Text: the text view fixes its position as the one to restore later. Image: it copies the
     * matrix values, so later drags do not alter the saved transform.
     */
    private void saveState(Sticker currentSticker) {
        if (isTextMode) {
            if (textSticker != null) {
                textSticker.confirmPosition();
                textSticker.setEditMode(false);
            }
        } else {
            if (currentSticker == null) {
                return;
            }
            matrixHolder.set(currentSticker.getMatrix());
            imageStickerHolder = currentSticker;
        }
    }

    /**
     * Drops only the committed state for the mode being edited; the other kind of sticker is kept.
     */
    private void clearState(){
        if (isTextMode) {
            textStickerBeanHolder = null;
            pendingTextStickerBean = null;
            if (textSticker != null) {
                rootView.removeView(textSticker);
                textSticker = null;
            }
        } else {
            matrixHolder.reset();
            if (imageStickerHolder != null) {
                imageStickerHolder.release();
            }
            imageStickerHolder = null;
        }
    }

    /**
     * For images, the committed sticker is re-added if a delete left the view empty, then its
     * saved matrix is reapplied. With no committed image, every sticker is removed, so an
     * unconfirmed new image disappears.
     */
    private void restoreState(){
        pendingDeleteSticker = false;
        if (isTextMode) {
            pendingTextStickerBean = null;
            if (textSticker != null) {
                textSticker.restorePosition();
                textSticker.setEditMode(false);
                textSticker.apply(textStickerBeanHolder);
                textSticker.setVisibility(VISIBLE);
            }
        }else{
            if (imageStickerHolder != null) {
                if (stickerView.getCurrentSticker() == null){
                    stickerView.addSticker(imageStickerHolder);
                }
                imageStickerHolder.setMatrix(matrixHolder);
                stickerView.replace(imageStickerHolder, true, false);
            } else {
                stickerView.removeAllStickers();
            }
        }
    }

    /**
     * Clears both kinds of sticker and pushes a fresh snapshot, letting the listener see that
     * nothing is committed.
     */
    public void reset(){
        // clear text data
        textStickerBeanHolder = null;
        pendingTextStickerBean = null;
        if (textSticker != null) {
            rootView.removeView(textSticker);
            textSticker = null;
        }
        // clear image data
        matrixHolder.reset();
        if (imageStickerHolder != null) {
            stickerView.remove(imageStickerHolder);
            imageStickerHolder.release();
        }
        imageStickerHolder = null;
        pendingDeleteSticker = false;

        notifyNewStickerBitmap();
    }

    /**
     * The new sticker stays uncommitted until confirm. It replaces the current one when an image
     * is already committed, and is otherwise added.
     */
    public void addImage(Bitmap bitmap) {
        isTextMode = false;
        stickerView.setLocked(false);
        Sticker sticker = new DrawableSticker(new BitmapDrawable(getContext().getResources(), bitmap));
        if (imageStickerHolder != null) {
            stickerView.replace(sticker, true);
        } else {
            stickerView.addSticker(sticker);
        }
        if (textSticker != null) {
            textSticker.setEditMode(false);
        }
    }

    /**
     * A default bean is created on first use. When a text view already exists, it is the shared
     * element named "textSticker", which needs the context to be an Activity; otherwise a plain
     * fade is used.
     */
    public void addText() {
        isTextMode = true;
        if (textStickerBeanHolder == null) {
            textStickerBeanHolder = new TextStickerEditActivity.TextStickerBean();
        }
        Intent intent = new Intent(getContext(), TextStickerEditActivity.class);
        intent.putExtra("textStyleBean", textStickerBeanHolder);
        intent.putExtra("previewWidth", this.stickerCanvasWidth);
        stickerView.setLocked(true);
        if (textSticker != null){
            isShareElementMode = true;
            textSticker.setEnableDrag(true);
            textSticker.setEditMode(true);
            Pair<View, String> pair = new Pair<>(textSticker, "textSticker");
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) getContext(), pair);
            getContext().startActivity(intent, optionsCompat.toBundle());
        }else {
            isShareElementMode = false;
            Context context = getContext();
            context.startActivity(intent);
            if (context instanceof Activity){
                ((Activity) context).overridePendingTransition(R.anim.text_sticker_activity_fade_in, R.anim.text_sticker_activity_fade_out);
            }
        }
    }

    public boolean isShowing(){
        return isShown;
    }

    /**
     * Clears any pending delete, since every edit session starts fresh, and tells the listener the
     * texture is not ready.
     */
    public void show(){
        pendingDeleteSticker = false;
        cancelBtn.setVisibility(VISIBLE);
        confirmBtn.setVisibility(VISIBLE);
        if (stickerView != null){
            stickerView.setNeedTouchEvent(false);
        }
        if (textSticker != null){
            textSticker.setEnableDrag(false);
        }
        isShown = true;
        setBackground(backgroundDrawable);
        invalidate();

        if (mOnEditConfirmListener != null){
            mOnEditConfirmListener.onStickerReadyChanged(false);
        }
    }

    /**
     * The buttons hide at once, while the shown flag, the background and touch handling switch
     * back on a later loop pass.
     */
    public void dismiss(){
        pendingDeleteSticker = false;
        cancelBtn.setVisibility(GONE);
        confirmBtn.setVisibility(GONE);
        post(() -> {
            isShown = false;
            if (textSticker != null){
                textSticker.setEnableDrag(true);
            }
            if (stickerView != null){
                stickerView.setNeedTouchEvent(true);
            }
            setBackground(null);
            invalidate();
        });
    }

    /**
     * clipBitmap draws rootView itself, so snapshots still capture the stickers while the panel
     * draws nothing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (isShown){
            // children are only drawn while the panel is shown
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Returning true keeps touches from reaching views beneath the panel while it is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume touch events while the panel is shown
        if (isShown){
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void cancel(){
        this.cancelBtn.performClick();
    }

    /**
     * Unregisters the static text listener and frees the committed image. The text view stays
     * attached.
     */
    public void release() {
        TextStickerEditActivity.setTextStickerListener(null);
        textStickerBeanHolder = null;
        pendingTextStickerBean = null;
        pendingDeleteSticker = false;
        mOnEditConfirmListener = null;
        matrixHolder.reset();
        if (imageStickerHolder != null) {
            imageStickerHolder.release();
        }
        imageStickerHolder = null;
        stickerView.removeAllStickers();
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of its size: a 1080×1920 view gives 1080·1920·4 =
     * 8,294,400 bytes. The canvas is shifted by the scroll offset so that the visible area lands
     * at the origin. An unmeasured or null view yields a 1×1 bitmap instead.
     */
    public static Bitmap clipBitmap(View view) {

        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
           Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(canvas);
            return bitmap;
        }
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    private float density = 0.0f;

    /**
     * Density is read once and cached. Adding 0.5 rounds to the nearest pixel: at density 2.75,
     * 10dp gives 27.5 + 0.5 = 28.
     */
    protected int dp2px(int dp) {
        if (0.0f == density) {
            density = getResources().getDisplayMetrics().density;
        }
        final float scale = density;
        return (int) (scale * dp + 0.5f);
    }

}
