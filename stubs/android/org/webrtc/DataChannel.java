/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.DataChannel (named only by PeerConnection.Observer).
 */
package org.webrtc;

public class DataChannel {
}
