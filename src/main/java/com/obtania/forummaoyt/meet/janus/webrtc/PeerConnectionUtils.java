/*
 * Builds and owns the WebRTC objects for one local participant: the constructor fills zero video
 * settings with defaults and creates a PeerConnectionFactory, createPeerConnection builds a
 * connection from a provider's configuration or the stored ICE servers, and createLocalMediaStream
 * adds fresh audio and video tracks fed by the given capturer. Each new source or
 * SurfaceTextureHelper is kept in a field or list so that close() can dispose all of them before
 * disposing the factory. After close() the factory is null, so createPeerConnection returns null.
 * The static isScreenShare and justForOptList are read whenever a video track is built.
 */
package com.obtania.forummaoyt.meet.janus.webrtc;

import android.content.Context;
import android.util.Log;

import com.obtania.forummaoyt.meet.janus.beauty.BeautyVideoProcessor;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.YuvConverter;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class PeerConnectionUtils {
    private static final int HD_VIDEO_WIDTH = 960;
    private static final int HD_VIDEO_HEIGHT = 1280;

    public static boolean isScreenShare;

    private static final String TAG = "PeerConnection";
    private final List<PeerConnection.IceServer> mIceServerList = new ArrayList<>();

    private EglBase.Context mEglContext;
    private PeerConnectionFactory mPCFactory;
    private AudioSource mAudioSource;
    private VideoSource mVideoSource;
    /**
     * Sources superseded by a later createLocalMediaStream call; they stay alive until close()
     * disposes them.
     */
    private final List<MediaSource> mReplacedSources = new ArrayList<>();
    private final List<SurfaceTextureHelper> mSurfaceTextureHelpers = new ArrayList<>();
    private final PCConfig pcConfig;
    private RTCConfigProvider mRTCConfigProvider;

    /**
     * The given PCConfig object is changed in place, so the caller sees the defaults filled in
     * here.
     */
    public PeerConnectionUtils(Context context, EglBase.Context eglContext,
                            PCConfig pcConfig, List<PeerConnection.IceServer> iceServers) {
        mEglContext = eglContext;
        this.pcConfig = pcConfig;
        // Either dimension being zero resets both, so width 0 and height 720 become 960x1280.
        if (this.pcConfig.videoWidth == 0 || this.pcConfig.videoHeight == 0) {
            this.pcConfig.videoWidth = HD_VIDEO_WIDTH;
            this.pcConfig.videoHeight = HD_VIDEO_HEIGHT;
        }
        if (this.pcConfig.videoFps == 0) {
            this.pcConfig.videoFps = 30;
        }

        mIceServerList.clear();
        if (iceServers != null) {
            mIceServerList.addAll(iceServers);
        }

        // Must run after mEglContext is set, because the encoder and decoder factories are built
        // from it.
        createPCFactory(context, pcConfig);
    }

    public void setRTCConfigProvider(RTCConfigProvider provider) {
        mRTCConfigProvider = provider;
    }

    private void createPCFactory(Context context, PCConfig config) {
        printe("createPCFactory");
        // These WebRTC audio settings are static, so they apply process-wide and to factories
        // created later; OpenSL ES is blacklisted unless useOpenSLES is true.
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(!config.useOpenSLES);
        // Each true disable flag selects WebRTC's own software echo cancellation, gain control or
        // noise suppression in place of the device's built-in effect.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(config.disableBuiltInAEC);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(config.disableBuiltInAGC);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(config.disableBuiltInNS);
        // PeerConnectionFactory.initialize sets the application context, so a non-null context
        // means the library was already initialized in this process and is not initialized again.
        if (ContextUtils.getApplicationContext() == null) {
            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
        }
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The two true arguments enable the Intel VP8 encoder and H.264 High Profile.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(mEglContext,
                true,
                true);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(mEglContext);
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        builder.setOptions(options);
        builder.setVideoEncoderFactory(encoderFactory);
        builder.setVideoDecoderFactory(decoderFactory);
        mPCFactory = builder.createPeerConnectionFactory();
        printe("Peer connection factory created.");
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer,
                                                      String userPwd) {
        // The factory is null after close(), so callers must handle a null connection.
        if (mPCFactory == null) {
            printe("PeerConnection factory is not created");
            return null;
        }
        printe("Create peer connection.");
        // A non-null configuration from the provider takes precedence; the stored ICE servers with
        // all transport types are used only when there is no provider or it returns null.
        PeerConnection.RTCConfiguration rtcConfig = mRTCConfigProvider != null ? mRTCConfigProvider.getRTCConfig() : null;
        if (rtcConfig == null) {
            rtcConfig = new PeerConnection.RTCConfiguration(mIceServerList);
            rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        }
        // every ICE server gets the given user name
        List<PeerConnection.IceServer> iceServers = rtcConfig.iceServers;
        if (iceServers != null && iceServers.size() > 0) {
            for (int i = 0; i < iceServers.size(); i++) {
                PeerConnection.IceServer iceServer = iceServers.get(i);
                if (iceServer != null) {
                    // The entry is replaced, not edited, keeping the URI, password and TLS policy
                    // and using userPwd as the user name; a list reused by the provider is
                    // rewritten again on every call.
                    iceServers.set(i, new PeerConnection.IceServer(iceServer.uri, userPwd, iceServer.password, iceServer.tlsCertPolicy));
                }
            }
        }
        return mPCFactory.createPeerConnection(rtcConfig, createPCConstraints(), observer);
    }

    public MediaStream createLocalMediaStream(VideoCapturer capturer, SurfaceViewRenderer localSurfaceRenderer) {
        return createLocalMediaStream(capturer, localSurfaceRenderer, true, true);
    }

    /**
     * Requires the factory, so this must be called before close(); each call makes new sources and
     * moves the previous ones to mReplacedSources.
     */
    public MediaStream createLocalMediaStream(VideoCapturer capturer, SurfaceViewRenderer localSurfaceRenderer, boolean enableAudio, boolean enableVideo) {
        MediaStream mediaStream = mPCFactory.createLocalMediaStream("ARDAMS");
        if (enableAudio) {
            mediaStream.addTrack(createAudioTrack(mPCFactory));
        }
        if (enableVideo) {
            mediaStream.addTrack(createVideoTrack(mPCFactory, capturer, localSurfaceRenderer));
        }
        return mediaStream;
    }

    /**
     * Sources and texture helpers are disposed before the factory that created them; clearing the
     * static justForOptList affects every instance.
     */
    public void close() {
        justForOptList = null;
        mEglContext = null;
        if (mAudioSource != null) {
            mAudioSource.dispose();
        }
        mAudioSource = null;
        if (mVideoSource != null) {
            mVideoSource.dispose();
        }
        mVideoSource = null;
        for (MediaSource source : mReplacedSources) {
            source.dispose();
        }
        mReplacedSources.clear();
        for (SurfaceTextureHelper helper : mSurfaceTextureHelpers) {
            helper.dispose();
        }
        mSurfaceTextureHelpers.clear();
        closePCFactory();
    }

    private MediaConstraints createAudioConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        // Only the high-pass filter and noise suppression follow the flag: noAudioProcessing true
        // gives "false" for both, while echo cancellation and gain control are always requested.
        String noAudioProcessing = pcConfig.noAudioProcessing ? "false" : "true";
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, noAudioProcessing));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, noAudioProcessing));
        return audioConstraints;
    }

    /**
     * DTLS-SRTP is an optional constraint, while CPU overuse detection is mandatorily turned off.
     */
    private MediaConstraints createPCConstraints() {
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(CPU_OVERUSE_DETECTION_CONSTRAINT, "false"));
        return pcConstraints;
    }

    private void closePCFactory() {
        printe("Closing peer connection factory.");
        if (mPCFactory != null) {
            mPCFactory.dispose();
        }
        mPCFactory = null;
        printe("Closing peer connection factory completed.");
    }

    /**
     * Mutable settings read when the factory and tracks are created; zero size or frame rate is
     * replaced by the constructor.
     */
    public static class PCConfig {
        public boolean noAudioProcessing;
        public boolean disableBuiltInAEC;
        public boolean disableBuiltInAGC;
        public boolean disableBuiltInNS;
        public boolean useOpenSLES;

        public boolean tracing = false;

        public int videoWidth = 640;
        public int videoHeight = 640;
        public int videoFps = 20;
        public boolean videoCodecHWAcceleration = true;
    }

    private AudioTrack createAudioTrack(PeerConnectionFactory factory) {
        // The old source is kept for close() rather than disposed here, since an earlier track may
        // still use it.
        if (mAudioSource != null) {
            mReplacedSources.add(mAudioSource);
        }
        mAudioSource = factory.createAudioSource(createAudioConstraints());
        AudioTrack audioTrack = factory.createAudioTrack(AUDIO_TRACK_TAG, mAudioSource);
        audioTrack.setEnabled(true);
        return audioTrack;
    }

    private VideoTrack createVideoTrack(PeerConnectionFactory factory, VideoCapturer capturer, SurfaceViewRenderer localSurfaceRenderer) {
        if (mVideoSource != null) {
            mReplacedSources.add(mVideoSource);
        }
        // isScreencast lets the source treat the frames as screen content instead of camera
        // frames.
        mVideoSource = factory.createVideoSource(capturer.isScreencast());
        YuvConverter yuvConverter = new YuvConverter();
        // One helper per video track, recorded so close() can dispose it; the shared YuvConverter
        // is also handed to the beauty processor.
        SurfaceTextureHelper surfaceTextureHelper =
                SurfaceTextureHelper.create("ecer_surface_texture_thread", mEglContext, true, yuvConverter);
        mSurfaceTextureHelpers.add(surfaceTextureHelper);
        // The capturer must be initialized with the helper and the source's observer before
        // startCapture, or its frames have nowhere to go.
        capturer.initialize(surfaceTextureHelper, localSurfaceRenderer.getContext(), mVideoSource.getCapturerObserver());
        capturer.startCapture(pcConfig.videoWidth, pcConfig.videoHeight, pcConfig.videoFps);
        // The static flag is read only at creation, so changing it later does not add or remove
        // the processor on an existing track.
        if (!isScreenShare) {
            BeautyVideoProcessor beautyFilter = new BeautyVideoProcessor(surfaceTextureHelper, localSurfaceRenderer.getContext(), yuvConverter);
            mVideoSource.setVideoProcessor(beautyFilter);
        }
        VideoTrack videoTrack = factory.createVideoTrack(VIDEO_TRACK_TAG, mVideoSource);
        videoTrack.addSink(localSurfaceRenderer);
        // The static extra renderer is attached only if it was set before this track was created.
        if (justForOptList != null) {
            videoTrack.addSink(justForOptList);
        }
        return videoTrack;
    }

    private void printe(String message) {
        Log.i("PeerConnectionUtils", "--- " + message + " ---");
    }

    public static final String VIDEO_TRACK_TAG = "ARDAMSv0";
    public static final String AUDIO_TRACK_TAG = "ARDAMSa0";

    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    private static final String CPU_OVERUSE_DETECTION_CONSTRAINT = "googCpuOveruseDetection";

    // extra renderer that also receives the local video
    public static SurfaceViewRenderer justForOptList;

    /**
     * Returning null from getRTCConfig makes createPeerConnection fall back to the stored ICE
     * servers.
     */
    public interface RTCConfigProvider {
        PeerConnection.RTCConfiguration getRTCConfig();
    }

}
