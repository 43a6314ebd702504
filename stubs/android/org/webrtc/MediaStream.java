/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.MediaStream (the stand-in never delivers remote streams).
 */
package org.webrtc;

public class MediaStream {
    private final String id;

    public MediaStream(String id) { this.id = id; }

    public String getId() { return id; }
}
