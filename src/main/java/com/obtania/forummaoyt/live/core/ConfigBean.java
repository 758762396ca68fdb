/*
 * Holds audio and video encoding settings, with every field zero by default.
 */
package com.obtania.forummaoyt.live.core;

public class ConfigBean {
    public int audioChannelCount = 0;
    public int audioBitrate = 0;
    public int audioSampleRate = 0;

    public int videoWidth = 0;
    public int videoHeight = 0;
    public int videoFrameRate = 0;
    public int videoBitrate = 0;
}
