/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.VideoSource.
 */
package org.webrtc;

public class VideoSource {
    private final boolean isScreencast;
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public void dispose() {}
}
