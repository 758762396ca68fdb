/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.content.Context;

/**
 * The capturer the two camera enumerators hand out. There is no camera access here: it keeps the
 * chosen device and the capture format, and reports start and stop to its observer. No frames are
 * produced.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;

    private SurfaceTextureHelper surfaceTextureHelper;
    private Context applicationContext;
    private CapturerObserver capturerObserver;

    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    CameraCapturer(String deviceName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
        this.capturerObserver = capturerObserver;
    }

    /**
     * A second start while capturing only takes the new format; the observer hears of the start
     * once.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        CapturerObserver observer;
        synchronized (this) {
            if (capturerObserver == null) {
                throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
            }
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            if (capturing) {
                return;
            }
            capturing = true;
            observer = capturerObserver;
        }
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        CapturerObserver observer;
        synchronized (this) {
            if (!capturing) {
                return;
            }
            capturing = false;
            observer = capturerObserver;
        }
        observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Moves to the next camera the enumerator lists. With one camera or none there is nothing to
     * switch to, and the handler gets an error.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        String nextName;
        synchronized (this) {
            int index = -1;
            for (int i = 0; i < deviceNames.length; i++) {
                if (deviceNames[i].equals(deviceName)) {
                    index = i;
                    break;
                }
            }
            nextName = deviceNames[(index + 1) % deviceNames.length];
            deviceName = nextName;
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(nextName));
        }
    }

    @Override
    public String toString() {
        return "CameraCapturer[" + deviceName + "]";
    }
}
