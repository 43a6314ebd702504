/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.RtpSender: holds a local track, its stream ids and parameters.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private volatile MediaStreamTrack track;
    private volatile List<String> streamIds;
    private RtpParameters parameters;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
        this.parameters = new RtpParameters();
        this.parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() { return track; }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public void setStreams(List<String> streamIds) { this.streamIds = new ArrayList<>(streamIds); }

    public synchronized RtpParameters getParameters() { return parameters; }

    public synchronized boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
