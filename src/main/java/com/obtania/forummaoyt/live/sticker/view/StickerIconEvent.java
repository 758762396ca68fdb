/*
 * Touch callbacks for a sticker icon's press, drag and release, each given the view and the event.
 */
package com.obtania.forummaoyt.live.sticker.view;

import android.view.MotionEvent;

public interface StickerIconEvent {
    void onActionDown(StickerView stickerView, MotionEvent event);
    void onActionMove(StickerView stickerView, MotionEvent event);
    void onActionUp(StickerView stickerView, MotionEvent event);
}
