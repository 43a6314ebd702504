/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.DefaultVideoEncoderFactory.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
