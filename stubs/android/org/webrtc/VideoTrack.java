/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.VideoTrack: keeps its sinks, never renders a frame.
 */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArraySet<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        sinks.add(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
