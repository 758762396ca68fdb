/*
 * Flip icon handler passing direction code 2, the vertical flip.
 */
package com.obtania.forummaoyt.live.sticker.view;

public class FlipVerticallyEvent extends AbstractFlipEvent {
    @Override
    protected int getFlipDirection() {
        return 2;
    }
}
