/*
 * Draggable close button for a document overlay that draws a close icon in its top-right corner
 * and handles its own touches instead of a click listener. ACTION_DOWN records the finger offset.
 * ACTION_MOVE moves the view within the container bounds and reports each position. ACTION_UP
 * counts as a close click only when the finger stayed within touch slop and lifted inside the
 * top-right hit square. After release the icon is recycled, so onDraw draws nothing.
 */
package com.obtania.forummaoyt.live.ppt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import com.obtania.forummaoyt.R;

//Doc 关闭控件，由于提供可拖动，很难做到像其他 View 的点击事件一样集成监听
public class DocCloseView extends View {

    private final Rect bitmapSize = new Rect();
    private final Paint bitmapPaint = new Paint();
    private final int touchSlop;
    /**
     * Side of the 30dp square at the top-right corner that counts as a close tap, larger than the
     * 18dp icon so the target is easier to hit.
     */
    private final int closeClickSize;
    private EventListener mEventListener;

    private final Bitmap closeBitmap;
    /**
     * Drag bounds in pixels; these defaults apply until updateContainerSize reports the real
     * container size.
     */
    private float containerWidth = 1080;
    private float containerHeight = 1920;

    /**
     * Offset from the raw finger position to the view's x/y at ACTION_DOWN, so adding it to later
     * raw positions keeps the view fixed under the finger.
     */
    private float dX;
    private float dY;
    /**
     * Set once the finger travels touchSlop from the down point; it then stays true for the rest
     * of the gesture and suppresses the close click.
     */
    private boolean isMove = false;

    private float downX = 0;
    private float downY = 0;

    public DocCloseView(Context context) {
        this(context, null);
    }

    public DocCloseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        closeBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_doc_close);
        closeClickSize = dp2px(30);
        final int bitmapSize = dp2px(18);
        // Placeholder rectangle at the origin; onLayout moves it to the top-right corner once the
        // width is known.
        this.bitmapSize.set(0, 0, bitmapSize, bitmapSize);
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        super.onLayout(change, left, top, right, bottom);
        // The icon is an 18dp square, inset 6dp from the top and from the view's right edge.
        final int size = dp2px(18);
        final int offset = dp2px(6);
        final int width = right - left;
        bitmapSize.set(width - offset - size, offset, width - offset, size + offset);
    }

    public void setEventListener(EventListener mEventListener) {
        this.mEventListener = mEventListener;
    }

    public void release() {
        if (!closeBitmap.isRecycled()) closeBitmap.recycle();
        mEventListener = null;
    }

    public void updateContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!closeBitmap.isRecycled()) {
            canvas.drawBitmap(closeBitmap, null, bitmapSize, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                dX = getX() - downX;
                dY = getY() - downY;
                isMove = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // The view may slide half its width past either side: with a 200px width and a
                // 1080px container, x is clamped to the range -100 to 980, and y is clamped the
                // same way below.
                float newX = event.getRawX() + dX;
                final int halfWidth = getWidth() / 2;
                float minX = -halfWidth;
                if (newX < minX) {
                    newX = minX;
                } else {
                    float maxX = containerWidth - halfWidth;
                    if (newX > maxX) {
                        newX = maxX;
                    }
                }
                setX(newX);
                float newY = event.getRawY() + dY;
                final int halfHeight = getHeight() / 2;
                float minY = -halfHeight;
                if (newY < minY) {
                    newY = minY;
                } else {
                    float maxY = containerHeight - halfHeight;
                    if (newY > maxY) {
                        newY = maxY;
                    }
                }
                setY(newY);
                if (!isMove) {
                    float rx = event.getRawX();
                    float ry = event.getRawY();
                    // Compared against the raw down point, not the clamped position, so dragging
                    // against a bound still counts as a move.
                    if (Math.abs(rx - downX) >= touchSlop || Math.abs(ry - downY) >= touchSlop) {
                        isMove = true;
                    }
                }
                // Reported on every move event, including those still inside touch slop, with the
                // clamped coordinates just applied.
                if (mEventListener != null) {
                    mEventListener.onPositionChanged(newX, newY);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // CANCEL only resets state, and a close click needs an UP with no drag;
                // event.getX/getY are local to this view, so the test selects the closeClickSize
                // square at the top-right corner.
                if (!isMove && event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() > getWidth() - closeClickSize && event.getY() < closeClickSize) {
                        if (mEventListener != null) {
                            mEventListener.onClickClose();
                        }
                    }
                }
                dX = 0;
                dY = 0;
                downX = 0;
                downY = 0;
                isMove = false;
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public interface EventListener {
        void onClickClose();

        void onPositionChanged(float x, float y);
    }

    private float density = 0;

    /**
     * Density is read once and cached, and adding 0.5 rounds to the nearest pixel: 18dp at density
     * 2.75 gives 49.5 + 0.5 = 50.
     */
    protected int dp2px(int dp) {
        if (0 == density) {
            density = getResources().getDisplayMetrics().density;
        }
        return (int) (dp * density + 0.5f);
    }
}
