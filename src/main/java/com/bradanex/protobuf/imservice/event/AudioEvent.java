/*
 * Enum holding one constant, AUDIO_STOP_PLAY, with an empty private constructor.
 */
package com.bradanex.protobuf.imservice.event;

public enum AudioEvent {
    AUDIO_STOP_PLAY;
    private AudioEvent(){}
}
