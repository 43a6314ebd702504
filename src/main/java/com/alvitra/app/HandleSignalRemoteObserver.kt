/*
 * Reacts when the remote answer has been applied to a peer connection: it sets remoteSet, calls
 * owner.flushIce, then enables every received audio track at volume 1.0. A deferred renegotiation
 * runs only when this side is the initiator and signaling is STABLE.
 */
package com.alvitra.app

import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** بعد استلام answer من الطرف الآخر. */
class HandleSignalRemoteObserver(
    private val entry: LiveWebRtcManager.PeerEntry,
    private val owner: LiveWebRtcManager,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onSetFailure(error: String?) {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetSuccess() {
        entry.remoteSet = true
        owner.flushIce(entry)
        // Any exception while walking the transceivers is swallowed, so the renegotiation check
        // below still runs.
        try {
            for (tr in entry.pc.transceivers) {
                val t = tr.receiver?.track()
                if (t is AudioTrack) {
                    t.setEnabled(true)
                    t.setVolume(1.0)
                }
            }
        } catch (_: Exception) {}
        if (entry.pendingNegotiate && entry.initiator &&
            entry.pc.signalingState() == PeerConnection.SignalingState.STABLE
        ) {
            entry.pendingNegotiate = false
            owner.mainHandler.post { owner.negotiate(entry) }
        }
    }
}
