/*
 * Base for peer connection and SDP callbacks tagged with a handle id, publisher flag and command
 * string. Every observer method is an empty default, so subclasses override only what they need,
 * except SDP creation success, which is final: it checks the description, stores it for
 * getCreatedSDP and then calls the abstract onSDPCreateSuccess.
 */
package com.obtania.forummaoyt.meet.janus.webrtc;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class WebRTCCallback implements PeerConnection.Observer, SdpObserver {

    private final long handleId;
    private final boolean isPublisher;
    private final String cmd;
    private SessionDescription createdSDP;

    public WebRTCCallback(long handleId, boolean isPublisher, String cmd) {
        this.handleId = handleId;
        this.isPublisher = isPublisher;
        this.cmd = cmd;
    }

    public long getHandleId() {
        return handleId;
    }

    public boolean isPublisher() {
        return isPublisher;
    }

    public String getCmd() {
        return cmd;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String s) {
    }

    @Override
    public void onSetFailure(String s) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        // A missing description or type is reported through onCreateFailure, so onSDPCreateSuccess
        // only ever receives a description with a type.
        if (sessionDescription == null || sessionDescription.type == null) {
            onCreateFailure("sessionDescription: null");
            return;
        }
        createdSDP = sessionDescription;
        onSDPCreateSuccess(sessionDescription);
    }

    /**
     * Null until a description has been created; a later success replaces it.
     */
    public SessionDescription getCreatedSDP() {
        return createdSDP;
    }

    public abstract void onSDPCreateSuccess(SessionDescription sessionDescription);
}
