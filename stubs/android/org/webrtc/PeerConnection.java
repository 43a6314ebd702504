/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.PeerConnection: offers and answers are plain SDP
 * text listing the transceivers; setting descriptions and adding ICE candidates succeed, and once
 * a local and a remote description are both set the connection reports itself CONNECTED. Observer
 * callbacks come on one background thread, as the real library's signaling thread does.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simulates the offer/answer exchange: the create and set calls queue work on one daemon thread
 * shared by all instances. That thread reads or changes signaling state under the object's lock
 * and calls the observers after releasing it. addTrack pairs each sent track with a new remote
 * track of the same kind in a transceiver. buildSdp writes one m-line per transceiver and gives
 * each transceiver a mid the first time it appears.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public static class IceServer {
        public final String uri;

        private IceServer(String uri) { this.uri = uri; }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;

            private Builder(String uri) { this.uri = uri; }

            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.MAXBUNDLE;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    /** Plays the real library's signaling thread: every observer callback runs here, in order. */
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in-signaling");
        t.setDaemon(true);
        return t;
    });

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final long sessionId = Math.abs(new Random().nextLong() % 1_000_000_000_000L);
    private int sdpVersion = 1;
    private int nextMid = 0;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * The constraints argument is ignored here, unlike the real library, which applies it to the
     * offer it builds.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            SessionDescription offer;
            synchronized (this) {
                offer = signalingState == SignalingState.CLOSED ? null
                        : new SessionDescription(SessionDescription.Type.OFFER, buildSdp());
            }
            if (offer == null) sdpObserver.onCreateFailure("PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(offer);
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            SessionDescription answer;
            synchronized (this) {
                answer = signalingState != SignalingState.HAVE_REMOTE_OFFER ? null
                        : new SessionDescription(SessionDescription.Type.ANSWER, buildSdp());
            }
            if (answer == null) sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.");
            else sdpObserver.onCreateSuccess(answer);
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> applyDescription(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> applyDescription(sdpObserver, sdp, false));
    }

    /** Runs on the signaling thread: moves the signaling state as the real library does. */
    private void applyDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        String error = null;
        SignalingState changedTo = null;
        boolean nowConnected = false;
        synchronized (this) {
            SignalingState from = signalingState;
            SignalingState to = null;
            if (from == SignalingState.CLOSED) {
                error = "PeerConnection is closed.";
            } else if (sdp == null || sdp.description == null || sdp.description.isEmpty()) {
                error = "SessionDescription is NULL.";
            } else if (sdp.type == SessionDescription.Type.OFFER) {
                // A new offer from either side replaces one still pending (rollback).
                to = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            } else if (from == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
                to = SignalingState.STABLE;
            } else {
                error = "Called in wrong state: " + from;
            }
            if (error == null) {
                if (local) localDescription = sdp; else remoteDescription = sdp;
                if (to != from) { signalingState = to; changedTo = to; }
                if (to == SignalingState.STABLE && localDescription != null && remoteDescription != null
                        && iceConnectionState != IceConnectionState.CONNECTED) {
                    // Unlike the real library, no ICE candidates are gathered or reported through
                    // onIceCandidate, and the state jumps from NEW straight to CONNECTED without
                    // passing through CHECKING.
                    iceConnectionState = IceConnectionState.CONNECTED;
                    nowConnected = true;
                }
            }
        }
        if (error != null) { sdpObserver.onSetFailure(error); return; }
        if (changedTo != null) observer.onSignalingChange(changedTo);
        sdpObserver.onSetSuccess();
        if (nowConnected) observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return candidate != null && signalingState != SignalingState.CLOSED && remoteDescription != null;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        if (signalingState == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed.");
        boolean audio = track instanceof AudioTrack;
        String remoteId = UUID.randomUUID().toString();
        MediaStreamTrack remote = audio ? new AudioTrack(remoteId) : new VideoTrack(remoteId);
        RtpSender sender = new RtpSender(track, streamIds);
        transceivers.add(new RtpTransceiver(
                audio ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                sender, new RtpReceiver(UUID.randomUUID().toString(), remote)));
        return sender;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        if (sender == null) throw new NullPointerException("No RtpSender specified for removeTrack.");
        sender.setTrack(null, false);
        return true;
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public synchronized List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver tr : transceivers) receivers.add(tr.getReceiver());
        return receivers;
    }

    public synchronized SignalingState signalingState() { return signalingState; }

    public synchronized SessionDescription getLocalDescription() { return localDescription; }

    public synchronized void close() {
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    public void dispose() { close(); }

    /** Caller holds the lock. One m-line per transceiver; a transceiver gets its mid here. */
    private String buildSdp() {
        // The SDP has no ICE credentials, DTLS fingerprint or codec rtpmap lines, unlike the real
        // library's offers and answers; each call raises the o= version by one.
        StringBuilder sb = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        for (RtpTransceiver tr : transceivers) {
            if (tr.mid == null) tr.mid = String.valueOf(nextMid++);
            boolean audio = tr.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            MediaStreamTrack sent = tr.getSender().track();
            sb.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(tr.mid).append("\r\n")
                    .append(sent == null ? "a=recvonly\r\n" : "a=sendrecv\r\n");
            if (sent != null) sb.append("a=msid:- ").append(sent.id()).append("\r\n");
        }
        return sb.toString();
    }
}
