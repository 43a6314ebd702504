/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.PeerConnectionFactory: builds stand-in peer
 * connections, sources and tracks.
 */
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized = false;
    private volatile boolean disposed = false;

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    /**
     * Only sets a flag; the real initialize also loads and sets up the native library.
     */
    public static void initialize(InitializationOptions options) { initialized = true; }

    public static class Builder {
        private Builder() {}

        /**
         * Each setter here ignores its argument; the real builder keeps it for the factory it
         * builds.
         */
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) { return this; }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}

    public static Builder builder() { return new Builder(); }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    /**
     * The source is ignored here; the real track is made from it.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id);
    }

    public void dispose() { disposed = true; }
}
