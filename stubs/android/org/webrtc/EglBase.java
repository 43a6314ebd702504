/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.EglBase (no EGL context is made).
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return eglBaseContext; }

    public void release() {}
}
