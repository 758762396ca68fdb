/*
 * Flip icon handler passing direction code 1, the horizontal flip.
 */
package com.obtania.forummaoyt.live.sticker.view;

public class FlipHorizontallyEvent extends AbstractFlipEvent {
    @Override
    protected int getFlipDirection() {
        return 1;
    }
}
