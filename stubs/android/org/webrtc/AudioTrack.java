/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.AudioTrack.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) { super(id); }

    public void setVolume(double volume) { this.volume = volume; }
}
