/*
 * Carries one push-setting outcome over the event bus: the event kind plus, for a read result, the
 * three switch values.
 */
package com.bradanex.protobuf.imservice.event;

/**
 * @desc 推送设置的事件
 * shield, sound and vibrate are 0 (on: push shown, sound played, vibration) or 1 (off).
 */
public class PushEvent {

    private Event event;
    private int shield;
    private int sound;
    private int vibrate;

    /**
     * Leaves shield, sound and vibrate at 0, so a subscriber reading them from this form sees
     * every switch on.
     */
    public PushEvent(Event event) {
        this.event = event;
    }

    public PushEvent(Event event, int shield, int sound, int vibrate) {
        this.event = event;
        this.shield = shield;
        this.sound = sound;
        this.vibrate = vibrate;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public int getShield() {
        return shield;
    }

    public void setShield(int shield) {
        this.shield = shield;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public int getVibrate() {
        return vibrate;
    }

    public void setVibrate(int vibrate) {
        this.vibrate = vibrate;
    }

    public enum Event {
        /** 推送设置已取得，shield/sound/vibrate 有效 */
        GET_PUSH_NOTIFY_SUCCESS,
        SET_PUSH_NOTIFY_SUCCESS,
        SET_PUSH_NOTIFY_FAIL,
    }
}
