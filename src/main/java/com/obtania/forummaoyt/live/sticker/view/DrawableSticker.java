package com.obtania.forummaoyt.live.sticker.view;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A sticker showing a drawable at its intrinsic size (1x1 when it has none).
 */
public class DrawableSticker extends Sticker {
    private Drawable drawable;
    private final int width;
    private final int height;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
        this.width = Math.max(1, drawable.getIntrinsicWidth());
        this.height = Math.max(1, drawable.getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable d = drawable;
        if (d == null) {
            return;
        }
        canvas.save();
        canvas.concat(getMatrix());
        d.setBounds(0, 0, width, height);
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Only drops the reference: the bitmap behind the drawable may still be shown elsewhere.
     */
    @Override
    public void release() {
        drawable = null;
    }
}
