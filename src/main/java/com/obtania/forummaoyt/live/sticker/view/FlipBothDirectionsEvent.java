/*
 * Flip icon handler passing direction code 3, the two-way flip.
 */
package com.obtania.forummaoyt.live.sticker.view;

public class FlipBothDirectionsEvent extends AbstractFlipEvent {
    @Override
    protected int getFlipDirection() {
        return 3;
    }
}
