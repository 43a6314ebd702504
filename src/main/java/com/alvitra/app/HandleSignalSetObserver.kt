/*
 * Answers an incoming offer once the remote offer is set: it marks remoteSet, calls flushIce and
 * attachTracks, then chains createAnswer, setLocalDescription and a websocket send. Each step
 * starts only in the previous step's success callback, and every failure callback is empty, so a
 * failed step silently ends the chain with nothing sent.
 */
package com.alvitra.app

import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** بعد setRemote(offer) → createAnswer ثم setLocal و إرسال answer. */
class HandleSignalSetObserver(
    private val entry: LiveWebRtcManager.PeerEntry,
    private val owner: LiveWebRtcManager,
    private val fromUid: Int,
    private val purpose: String,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onSetFailure(error: String?) {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetSuccess() {
        entry.remoteSet = true
        owner.flushIce(entry)
        owner.attachTracks(entry)
        // Audio is always requested; video is requested unless roomMode is audio_stage, so an
        // audio_stage room passes "false" for OfferToReceiveVideo.
        val c = MediaConstraints()
        c.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        c.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo",
                if (owner.roomMode == "audio_stage") "false" else "true",
            ),
        )
        entry.pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(ans: SessionDescription?) {
                // A null answer ends the chain here, and no answer is sent.
                val answer = ans ?: return
                entry.pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {}
                    override fun onSetSuccess() {
                        // The message is built only after the local description is set, and it
                        // goes back to fromUid with the same purpose the offer carried.
                        val json = JSONObject().apply {
                            put("type", "live_webrtc_signal")
                            put("room_id", owner.roomId)
                            put("to_user_id", fromUid)
                            put("purpose", purpose)
                            put("signal_type", "answer")
                            put("sdp", answer.description)
                            put("mid_owners", owner.buildMidOwnersJson(entry))
                        }
                        SelaWebSocketManager.sendJson(json)
                    }
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {}
                }, answer)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }, c)
    }
}
