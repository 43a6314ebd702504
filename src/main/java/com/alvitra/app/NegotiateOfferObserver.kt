/*
 * Sends a local offer over the websocket after setLocalDescription succeeds. It addresses the
 * message to the entry's peerId and purpose and includes its mid_owners map. makingOffer is
 * cleared on both set success and set failure.
 */
package com.alvitra.app

import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** بعد setLocal(offer) نرسل العرض عبر الإشارة. */
class NegotiateOfferObserver(
    private val entry: LiveWebRtcManager.PeerEntry,
    private val owner: LiveWebRtcManager,
    private val sdp: SessionDescription,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onSetFailure(error: String?) { entry.makingOffer = false }
    override fun onCreateFailure(error: String?) {}
    override fun onSetSuccess() {
        entry.makingOffer = false
        val json = JSONObject().apply {
            put("type", "live_webrtc_signal")
            put("room_id", owner.roomId)
            put("to_user_id", entry.peerId)
            put("purpose", entry.purpose)
            put("signal_type", "offer")
            // The SDP text comes from the description given to the constructor, since the
            // callback's onCreateSuccess is empty.
            put("sdp", sdp.description)
            put("mid_owners", owner.buildMidOwnersJson(entry))
        }
        SelaWebSocketManager.sendJson(json)
    }
}
