/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The source of local video tracks. A capturer reports to getCapturerObserver(); frames go through
 * the video processor when one is set, otherwise straight to the tracks made from this source.
 */
public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private VideoProcessor videoProcessor;
    private boolean capturerRunning;
    private boolean disposed;

    private final VideoSink processedFrameSink = this::deliverFrame;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor;
            synchronized (VideoSource.this) {
                capturerRunning = success;
                processor = videoProcessor;
            }
            if (processor != null) {
                processor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor;
            synchronized (VideoSource.this) {
                capturerRunning = false;
                processor = videoProcessor;
            }
            if (processor != null) {
                processor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor;
            synchronized (VideoSource.this) {
                processor = videoProcessor;
            }
            if (processor != null) {
                processor.onFrameCaptured(frame);
            } else {
                deliverFrame(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Replaces the processor. The old one loses its sink and, if capture is running, is told it
     * stopped; the new one gets the sink and, if capture is already running, is told it started.
     */
    public void setVideoProcessor(VideoProcessor newProcessor) {
        VideoProcessor oldProcessor;
        boolean running;
        synchronized (this) {
            oldProcessor = videoProcessor;
            videoProcessor = newProcessor;
            running = capturerRunning;
        }
        if (oldProcessor != null) {
            oldProcessor.setSink(null);
            if (running) {
                oldProcessor.onCapturerStopped();
            }
        }
        if (newProcessor != null) {
            newProcessor.setSink(processedFrameSink);
            if (running) {
                newProcessor.onCapturerStarted(true);
            }
        }
    }

    void addTrack(VideoTrack track) {
        tracks.addIfAbsent(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    private void deliverFrame(VideoFrame frame) {
        if (frame == null) {
            return;
        }
        for (VideoTrack track : tracks) {
            track.deliverFrame(frame);
        }
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        setVideoProcessor(null);
        tracks.clear();
    }
}
