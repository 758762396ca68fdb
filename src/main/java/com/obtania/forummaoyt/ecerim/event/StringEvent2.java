package com.obtania.forummaoyt.ecerim.event;

/**
 * Second string event, kept apart from StringEvent so a sticky post of one does not replace the
 * other: TEL_PHONE_NUMBER_SENDENT is the number to dial sent from another screen.
 */
public class StringEvent2 {

    public enum Event {
        TEL_PHONE_NUMBER_SENDENT // 发送过来的电话号码
    }

    private final Event event;
    private final String string;

    public StringEvent2(Event event, String string) {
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
