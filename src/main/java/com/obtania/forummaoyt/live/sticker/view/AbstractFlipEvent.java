/*
 * Icon handler that ignores press and drag and, on release, asks the sticker view to flip its
 * current sticker in the direction a subclass supplies.
 */
package com.obtania.forummaoyt.live.sticker.view;

import android.view.MotionEvent;

public abstract class AbstractFlipEvent implements StickerIconEvent {
    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {

    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {

    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        stickerView.flipCurrentSticker(getFlipDirection());
    }

    /**
     * 用于指示flip方向
     *
     * @return 可选的值为 1（水平）、2（垂直）、3（双向）
     * */
    protected abstract int getFlipDirection();
}
