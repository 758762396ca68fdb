package com.obtania.forummaoyt.ecerim.event;

/**
 * EventBus event carrying one string, e.g. a phone number picked for a call (TEL_PHONE_NUMBER).
 */
public class StringEvent {

    public enum Event {
        TEL_PHONE_NUMBER // 选中的电话号码
    }

    private final Event event;
    private final String string;

    public StringEvent(Event event, String string) {
        this.event = event;
        this.string = string;
    }

    public Event getEvent() {
        return event;
    }

    public String getString() {
        return string;
    }
}
