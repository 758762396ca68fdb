/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

/**
 * The common type of audio and video sources, so they can be disposed alike.
 */
public abstract class MediaSource {
    public abstract void dispose();
}
