/*
 * Immutable event that tells subscribers whether a meet has started.
 */
package com.obtania.forummaoyt.meet.meet.ad;

public class MeetStateEvent {
    public final boolean meetStarted;

    public MeetStateEvent(boolean meetStarted) {
        this.meetStarted = meetStarted;
    }
}
