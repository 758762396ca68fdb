/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2;

/**
 * Types shared by the pusher and the player. Frames carry only numbers: the stand-in makes no
 * media, so no frame is ever produced by it.
 */
public class V2TXLiveDef {

    /** How a picture is fitted into its view. */
    public enum V2TXLiveFillMode {
        /** Fills the view and crops what overflows. */
        V2TXLiveFillModeFill,
        /** Shows the whole picture, with bars where it does not fill the view. */
        V2TXLiveFillModeFit
    }

    /** Whether the local preview is mirrored. */
    public enum V2TXLiveMirrorType {
        V2TXLiveMirrorTypeEnable,
        V2TXLiveMirrorTypeDisable
    }

    /** State of a push connection, reported through V2TXLivePusherObserver.onPushStatusUpdate. */
    public enum V2TXLivePushStatus {
        V2TXLivePushStatusDisconnected,
        V2TXLivePushStatusConnecting,
        V2TXLivePushStatusConnectSuccess,
        V2TXLivePushStatusReconnecting
    }

    /** Protocol family a pusher is created for. */
    public enum V2TXLiveMode {
        TXLiveMode_RTMP
    }

    /** Pixel layout of frames handed to a custom video processor. */
    public enum V2TXLivePixelFormat {
        V2TXLivePixelFormatTexture2D
    }

    /** Container of frames handed to a custom video processor. */
    public enum V2TXLiveBufferType {
        V2TXLiveBufferTypeTexture
    }

    /** Encoded size, in landscape terms (width >= height). */
    public enum V2TXLiveVideoResolution {
        V2TXLiveVideoResolution640x360(640, 360),
        V2TXLiveVideoResolution960x540(960, 540),
        V2TXLiveVideoResolution1280x720(1280, 720);

        public final int width;
        public final int height;

        V2TXLiveVideoResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Whether the resolution is used as given (landscape) or turned (portrait). */
    public enum V2TXLiveVideoResolutionMode {
        V2TXLiveVideoResolutionModeLandscape,
        V2TXLiveVideoResolutionModePortrait
    }

    /** Encoder settings for V2TXLivePusher.setVideoQuality. */
    public static class V2TXLiveVideoEncoderParam {
        public V2TXLiveVideoResolution videoResolution;
        public V2TXLiveVideoResolutionMode videoResolutionMode = V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait;
        public int videoFps = 15;
        /** kbps */
        public int videoBitrate;

        public V2TXLiveVideoEncoderParam(V2TXLiveVideoResolution resolution) {
            this.videoResolution = resolution;
        }
    }

    /** An OpenGL texture. */
    public static class V2TXLiveTexture {
        public int textureId;
    }

    /** One video frame as a custom processor sees it. */
    public static class V2TXLiveVideoFrame {
        public V2TXLiveTexture texture = new V2TXLiveTexture();
        public int width;
        public int height;
    }
}
