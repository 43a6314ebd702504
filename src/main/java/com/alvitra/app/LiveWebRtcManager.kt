/*
 * Runs the device side of a live room over WebRTC: one process-wide peer-connection factory, local
 * microphone and camera tracks, and one peer connection per remote user and purpose, kept in peers
 * under "userId:purpose". configureRoomState sets mode, role and caps, builds or drops local
 * media, then calls syncPeers, which opens stage-mesh and relay links, attaches tracks through
 * attachTracks and closes links the roster no longer names. Offers, answers, ICE candidates and
 * need_offer requests leave as live_webrtc_signal JSON through SelaWebSocketManager, and
 * handleSignal feeds inbound ones back into the matching PeerEntry. Every received track is
 * recorded in upstreamTracks and re-sent to relay children, with "sela_u_<uid>" stream ids and
 * mid_owners maps telling each receiver whose track it is. Audio routing, audio focus and a wake
 * lock are taken in initEngine and given back in releaseAll, after which the instance does
 * nothing.
 */
package com.alvitra.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WebRTC manager for live audio/video rooms.
 *
 * Topology: tree P2P + media relay.
 *  - Tier-1 (stage): speakers/host form a full mesh between themselves.
 *  - Tier-2 (relay): a member is relayed through its relay parent. The
 *    PARENT forwards every upstream track it receives except the child's own,
 *    so every listener ends up receiving everyone (relay forwarding).
 *
 * A single "purpose" (stage | relay) is used per peer connection. Glare is
 * resolved by a deterministic initiator (lower user id, except relay links
 * where the parent always initiates).
 */
class LiveWebRtcManager(
    private val context: Context,
    private val currentUserId: Int,
    private val onRelayParentFailed: (deadParentUserId: Int) -> Unit,
    private val onRemoteVideoUpdated: () -> Unit
) {

    /**
     * Kept in the companion so every manager instance in the process sees one flag; a new manager
     * for a later room skips PeerConnectionFactory.initialize.
     */
    companion object {
        // libwebrtc native factory must be initialized exactly once per process.
        @Volatile private var isFactoryInitialized = false
    }

    /**
     * Main-looper handler used for UI callbacks and the debounce timers; releaseAll clears every
     * message on it, so nothing posted here runs after release.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created with the manager and released only in releaseAll; its context is shared by the
     * encoder and decoder factories and by the capture thread's SurfaceTextureHelper.
     */
    val eglBase: EglBase = EglBase.create()

    /**
     * Null until initEngine runs and again after releaseAll; getOrCreatePeer, ensureLocalAudio and
     * ensureLocalVideo return early while it is null.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * A value of 0 or less means no room: syncPeers, outgoing ICE and need_offer are skipped, and
     * handleSignal drops any signal whose room_id differs from this value.
     */
    internal var roomId = 0
    private var myRole = "listener"            // host | speaker | listener
    private var myRelayParentId: Int? = null   // relay parent user id
    internal var roomMode = "audio_stage"      // audio_stage | multi_video | host_video
    private var maxSpeakers = 3                // admin-configured cap
    private var videoProfile: LiveVideoProfile? = null // admin overall settings
    @Volatile private var released = false

    // Local media
    private var localAudioTrack: AudioTrack? = null
    /**
     * Readable from outside for a local preview; only ensureLocalVideo and releaseLocalVideo
     * assign it.
     */
    var localVideoTrack: VideoTrack? = null
        private set
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * User mute flags are stored separately from server mutes; a local track is enabled only when
     * both its user flag and the server flag passed in are false.
     */
    private var isMicMuted = false
    private var isCamMuted = false

    private var audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Holds an AudioDeviceCallback typed as Any; releaseAll casts it back to unregister it, and a
     * non-null value stops setupAudioRouting from registering a second one.
     */
    private var audioDeviceCallback: Any? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // Peer connections: key = "userId:purpose"
    data class PeerEntry(
        val key: String,
        val peerId: Int,
        val purpose: String,                 // stage | relay
        val initiator: Boolean,              // do we create offers on this link
        val pc: PeerConnection,
        @Volatile var remoteSet: Boolean = false,
        @Volatile var makingOffer: Boolean = false,
        @Volatile var pendingNegotiate: Boolean = false,
        val sendersByTrackKey: ConcurrentHashMap<String, RtpSender> = ConcurrentHashMap(),
        val senderOwners: ConcurrentHashMap<RtpSender, Int> = ConcurrentHashMap(),
        val remoteMidOwners: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    )

    /**
     * One PeerEntry per link, e.g. "42:stage" or "42:relay". In each entry, remoteSet gates direct
     * ICE adds, makingOffer and pendingNegotiate coordinate negotiate with onSignalingChange,
     * sendersByTrackKey and senderOwners record what this side sends and for whom, and
     * remoteMidOwners maps the other side's mids to owners.
     */
    private val peers = ConcurrentHashMap<String, PeerEntry>()
    /**
     * ICE candidates that arrive before a link exists or before its remote description is set are
     * buffered here under the link key and drained by flushIce.
     */
    private val pendingIce = ConcurrentHashMap<String, MutableList<IceCandidate>>()

    // Remote tracks we receive directly (key = "ownerUserId:trackId" -> (ownerUserId, track))
    // Used for relay forwarding to our children.
    private val upstreamTracks = ConcurrentHashMap<String, Pair<Int, MediaStreamTrack>>()

    // Remote video tracks for UI (ownerUserId -> VideoTrack)
    val remoteVideoTracks = ConcurrentHashMap<Int, VideoTrack>()

    /**
     * At most one pending debounce runnable per link key; its presence is also the guard that
     * stops a second timer being scheduled for the same link.
     */
    private val disconnectTimers = ConcurrentHashMap<String, Runnable>()

    /**
     * Returns at once once a factory exists. Routing and the wake lock come first, then the
     * one-time global initialize, then the audio device module and the factory built on it.
     */
    fun initEngine() {
        if (factory != null) return
        setupAudioRouting()
        acquireWakeLock()
        if (!isFactoryInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            // Set only after initialize returns, so an exception there leaves the flag false and a
            // later call tries again.
            isFactoryInitialized = true
        }
        /**
         * Hardware echo cancellation and noise suppression are requested on the device module, in
         * addition to the software constraints set in ensureLocalAudio.
         */
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        /**
         * Encoder and decoder factories share eglBase's context so captured and decoded frames can
         * stay as GPU textures.
         */
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        /**
         * The factory keeps its own native reference to the module, so the builder's handle is
         * released here.
         */
        adm.release()
    }

    /**
     * A failure here is swallowed; the room still runs, only without the CPU lock.
     */
    private fun acquireWakeLock() {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off.
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sela:LiveRoomLock")
            // Not reference-counted, so the single release in releaseAll frees it however many
            // times acquire ran.
            wl.setReferenceCounted(false)
            // Timeout of 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours, after which the system
            // drops the lock by itself.
            wl.acquire(4 * 60 * 60 * 1000L)
            wakeLock = wl
        } catch (_: Exception) {}
    }

    /**
     * Picks an output in the order Bluetooth, then wired or USB, then built-in speaker. Runs from
     * setupAudioRouting, on each device add or remove, and from ensureLocalAudio, and returns
     * early once released.
     */
    private fun updateAudioRouting() {
        val am = audioManager ?: return
        if (released) return
        try {
            // Communication mode enables voice-call audio processing; the system mic mute is
            // cleared because app-level muting is done by disabling the track.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isMicrophoneMute = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = am.availableCommunicationDevices
                val bt = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                val wired = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE }
                // Example: a wired headset and the speaker listed, no Bluetooth: bt is null,
                // target becomes the headset, and speakerphone is turned off on the next line.
                val target = bt ?: wired ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (target != null) am.setCommunicationDevice(target)
                // Speakerphone is on only when neither a Bluetooth nor a wired device was found.
                am.isSpeakerphoneOn = bt == null && wired == null
            } else {
                // Before Android S there is no communication-device API, so routing is driven by
                // the SCO and speakerphone switches instead.
                val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                val hasBt = outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
                val hasWired = outputs.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                // Bluetooth wins over wired here too; SCO is started so voice goes through the
                // headset's call profile.
                if (hasBt) {
                    am.isSpeakerphoneOn = false
                    am.startBluetoothSco()
                    am.isBluetoothScoOn = true
                } else if (hasWired) {
                    // Any SCO link left from an earlier Bluetooth route is torn down before
                    // switching to the wired output.
                    try { am.isBluetoothScoOn = false; am.stopBluetoothSco() } catch (_: Exception) {}
                    am.isSpeakerphoneOn = false
                } else {
                    try { am.isBluetoothScoOn = false; am.stopBluetoothSco() } catch (_: Exception) {}
                    am.isSpeakerphoneOn = true
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Routes once, registers the device callback only on the first call, then requests transient
     * voice-communication audio focus.
     */
    private fun setupAudioRouting() {
        val am = audioManager ?: return
        updateAudioRouting()
        if (audioDeviceCallback == null) {
            val cb = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                    // Re-runs the whole routing choice when a device is plugged in, so a newly
                    // connected headset takes over.
                    mainHandler.post { updateAudioRouting() }
                }
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                    // On removal the choice falls back to the next available output in priority
                    // order.
                    mainHandler.post { updateAudioRouting() }
                }
            }
            audioDeviceCallback = cb
            am.registerAudioDeviceCallback(cb, mainHandler)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The focus-change listener is empty, so losing focus later does not pause or change
            // anything here.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener { }
                .build()
            am.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /*
     * Capture plan based on how many speakers the room allows.
     * (w, h, fps) for capture + sender cap.
     */
    private fun resolveVideoCaps(): Triple<Int, Int, Int> {
        // An admin profile with a valid size wins.
        videoProfile?.let { vp ->
            if (vp.width > 0 && vp.height > 0) return Triple(vp.width, vp.height, maxOf(10, vp.fps))
        }
        // Fallback when no admin profile is known.
        if (roomMode == "host_video") {
            // host_video: only the host sends video, so it can use a larger
            // size and steps down as the speaker cap rises.
            return when {
                // host_video fallback. Example: maxSpeakers 3 fails the first test and matches the
                // second, giving 420×560 at 18 fps. Width is smaller than height throughout, i.e.
                // portrait sizes. An admin profile with a valid size skips this, with its fps
                // raised to at least 10.
                maxSpeakers <= 2 -> Triple(480, 640, 22)
                maxSpeakers <= 5 -> Triple(420, 560, 18)
                else ->             Triple(360, 480, 15)
            }
        }
        // multi_video: every speaker sends video. Start conservative and
        // only use a larger size when there are very few video senders.
        return when {
            // Reached by multi_video and audio_stage alike. Example: maxSpeakers 4 gives 300×400
            // at 15 fps; 0 or 1 gives 480×640 at 22.
            maxSpeakers <= 1 -> Triple(480, 640, 22)
            maxSpeakers <= 3 -> Triple(360, 480, 18)
            maxSpeakers <= 5 -> Triple(300, 400, 15)
            else ->             Triple(240, 320, 12)
        }
    }

    /**
     * Per video-sender ceiling (kbps), admin profile first.
     *  - host_video: the ceiling shrinks as the speaker cap grows, floored at 220.
     *  - otherwise: a fixed per-speaker ceiling stepped by the speaker cap.
     */
    private fun resolveMaxVideoKbps(): Int {
        // A positive admin bitrate is used as is for every room mode.
        videoProfile?.let { vp -> if (vp.max_bitrate_kbps > 0) return vp.max_bitrate_kbps }
        return if (roomMode == "host_video") {
            // Example: 3 speakers gives 450 − 84 = 366 kbps; 8 speakers gives 450 − 224 = 226
            // kbps.
            maxOf(220, 450 - maxSpeakers * 28)
        } else {
            when {
                // Example: maxSpeakers 3 falls into the "≤ 4" step, 200 kbps per video sender.
                maxSpeakers == 0 -> 450
                maxSpeakers == 1 -> 340
                maxSpeakers == 2 -> 280
                maxSpeakers <= 4 -> 200
                maxSpeakers <= 6 -> 140
                else ->             100
            }
        }
    }

    /** Cap a video sender's encoding bitrate and frame rate. */
    private fun applyVideoSenderBitrate(sender: RtpSender) {
        // Audio senders return immediately. Any exception is swallowed and the sender keeps its
        // previous parameters.
        try {
            val track = sender.track()
            if (track !is VideoTrack) return
            val maxKbps = resolveMaxVideoKbps()
            val fps = resolveVideoCaps().third
            // getParameters hands back a parameter object; changes take effect only when passed to
            // setParameters below.
            val params = sender.getParameters() ?: return
            if (params.encodings.isNullOrEmpty()) return
            for (enc in params.encodings) {
                // kbps to bps, e.g. 200 kbps becomes 200000 bps, applied to every encoding of the
                // sender.
                enc.maxBitrateBps = maxKbps * 1000
                enc.maxFramerate = fps
            }
            sender.setParameters(params)
        } catch (_: Exception) {}
    }

    // ─── Role / Roster ──────────────────────────────────────────────────────

    fun configureRoomState(
        roomId: Int,
        mode: String,
        role: String,
        relayParentId: Int?,
        serverMutedAudio: Boolean,
        serverMutedVideo: Boolean,
        roster: LiveRoster,
        maxSpeakers: Int = 3,
        videoProfile: LiveVideoProfile? = null
    ) {
        // Ignored after release; initEngine is a no-op when the factory already exists, so
        // repeated configuration is cheap.
        if (released) return
        initEngine()
        this.roomId = roomId
        this.roomMode = mode
        // Clamped to 0..8, e.g. 12 becomes 8 and −1 becomes 0; both cap resolvers step on this
        // value.
        this.maxSpeakers = maxSpeakers.coerceIn(0, 8)
        this.videoProfile = videoProfile
        this.myRole = role
        this.myRelayParentId = relayParentId

        // Prepare local media before creating any peer connection
        val canSpeak = (role == "host" || role == "speaker")
        // Video is sent by any speaker in multi_video, only by the host in host_video, and never
        // in audio_stage.
        val wantVideo = canSpeak && (
            mode == "multi_video" || (mode == "host_video" && role == "host")
        )
        // A listener keeps no local media; speakers who lose video keep their audio track.
        if (canSpeak) {
            ensureLocalAudio(serverMutedAudio)
            if (wantVideo) ensureLocalVideo(serverMutedVideo) else releaseLocalVideo()
        } else releaseLocalMedia()

        // Runs after local media is settled so attachTracks sees the current tracks. The loop
        // after it re-applies limits because maxSpeakers or the profile may have changed; the
        // capture size itself is not changed.
        syncPeers(roster)
        // Re-apply the current video cap to every sender.
        for (e in peers.values) for (s in e.sendersByTrackKey.values) applyVideoSenderBitrate(s)
    }

    /**
     * Builds the audio source and track only once; later calls reuse them and just refresh routing
     * and the enabled state.
     */
    private fun ensureLocalAudio(serverMuted: Boolean) {
        val f = factory ?: return
        if (localAudioTrack == null) {
            // Software echo cancellation, noise suppression and gain control.
            val c = MediaConstraints()
            // Software echo cancellation, noise suppression and gain control are requested on the
            // source as mandatory constraints.
            c.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            c.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            c.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            val src = f.createAudioSource(c)
            // Track ids embed currentUserId; attachOrUpdateTrack matches transceivers by this id
            // when reusing them.
            val trk = f.createAudioTrack("SELA_LIVE_A_$currentUserId", src)
            audioSource = src
            localAudioTrack = trk
        }
        updateAudioRouting()
        localAudioTrack?.setEnabled(!isMicMuted && !serverMuted)
    }

    /**
     * Capture size and rate come from resolveVideoCaps only when the track is first built; later
     * calls only toggle the enabled state.
     */
    private fun ensureLocalVideo(serverMuted: Boolean) {
        val f = factory ?: return
        if (localVideoTrack == null) {
            // Pick a camera (prefer front)
            val enumerator = Camera2Enumerator(context)
            var capturer: CameraVideoCapturer? = null
            // First pass takes the first front-facing camera; the second pass takes the first
            // device that yields a capturer.
            for (n in enumerator.deviceNames) {
                if (enumerator.isFrontFacing(n)) { capturer = enumerator.createCapturer(n, null); break }
            }
            if (capturer == null) {
                for (n in enumerator.deviceNames) {
                    capturer = enumerator.createCapturer(n, null)
                    if (capturer != null) break
                }
            }
            // With no camera at all, no video track is made and localVideoTrack stays null.
            if (capturer != null) {
                var helper: SurfaceTextureHelper? = null
                var vSrc: VideoSource? = null
                // On failure the partial capturer, helper and source are disposed and the fields
                // stay null, so a later call can try again.
                try {
                    val caps = resolveVideoCaps()
                    val w = caps.first; val h = caps.second; val fps = caps.third
                    helper = SurfaceTextureHelper.create("LiveCapThread", eglBase.eglBaseContext)
                    vSrc = f.createVideoSource(capturer.isScreencast)
                    capturer.initialize(helper, context.applicationContext, vSrc.capturerObserver)
                    capturer.startCapture(w, h, fps)
                    val vTrk = f.createVideoTrack("SELA_LIVE_V_$currentUserId", vSrc)
                    // Fields are assigned only after every step succeeded, so they never point at
                    // half-built objects.
                    videoCapturer = capturer
                    surfaceTextureHelper = helper
                    videoSource = vSrc
                    localVideoTrack = vTrk
                    // The same UI callback as for remote video signals that the local track now
                    // exists; posted so it runs on the main thread.
                    mainHandler.post { if (!released) onRemoteVideoUpdated() }
                } catch (_: Exception) {
                    try { capturer.dispose() } catch (_: Exception) {}
                    try { helper?.dispose() } catch (_: Exception) {}
                    try { vSrc?.dispose() } catch (_: Exception) {}
                }
            }
        }
        localVideoTrack?.setEnabled(!isCamMuted && !serverMuted)
    }

    /**
     * Fields are nulled before disposal so no other code picks up disposed objects. Capture stops
     * before the capturer is disposed, and each step is guarded on its own so one failure does not
     * skip the rest. Senders still holding the track are removed by the attachTracks run that
     * syncPeers performs next in configureRoomState.
     */
    private fun releaseLocalVideo() {
        val cap = videoCapturer
        val sth = surfaceTextureHelper
        val vTrk = localVideoTrack
        val vSrc = videoSource
        videoCapturer = null
        surfaceTextureHelper = null
        localVideoTrack = null
        videoSource = null
        try { cap?.stopCapture() } catch (_: Exception) {}
        try { cap?.dispose() } catch (_: Exception) {}
        try { sth?.dispose() } catch (_: Exception) {}
        try { vTrk?.dispose() } catch (_: Exception) {}
        try { vSrc?.dispose() } catch (_: Exception) {}
    }

    /**
     * Video is released first, then the audio track and its source, in the same null-then-dispose
     * order.
     */
    private fun releaseLocalMedia() {
        releaseLocalVideo()
        val aTrk = localAudioTrack
        val aSrc = audioSource
        localAudioTrack = null
        audioSource = null
        try { aTrk?.dispose() } catch (_: Exception) {}
        try { aSrc?.dispose() } catch (_: Exception) {}
    }

    /**
     * serverMuted is not stored; it must be passed on every call. Example: muted false with
     * serverMuted true still disables the track.
     */
    fun setMicMuted(muted: Boolean, serverMuted: Boolean) {
        isMicMuted = muted
        localAudioTrack?.setEnabled(!isMicMuted && !serverMuted)
    }

    /**
     * Same rule as the mic: the camera track is enabled only when neither flag is set.
     */
    fun setCamMuted(muted: Boolean, serverMuted: Boolean) {
        isCamMuted = muted
        localVideoTrack?.setEnabled(!isCamMuted && !serverMuted)
    }

    /**
     * Null handler means no completion callback; without a capturer this does nothing.
     */
    fun switchCamera() {
        try { videoCapturer?.switchCamera(null) } catch (_: Exception) {}
    }

    // ─── Peer sync (mesh + relay) ───────────────────────────────────────────

    fun syncPeers(roster: LiveRoster) {
        // Builds the set of link keys the roster calls for, creates or updates those links, then
        // closes every other link.
        if (released || roomId <= 0) return
        val wanted = HashSet<String>()
        // Speakers and listeners are merged because relay parents and children can be found in
        // either list.
        val allMembers = ArrayList<LiveMember>(roster.speakers.size + roster.listeners.size)
        allMembers.addAll(roster.speakers)
        allMembers.addAll(roster.listeners)

        // Tier-1 stage mesh: connect to every other speaker/host
        if (myRole == "host" || myRole == "speaker") {
            for (s in roster.speakers) {
                if (s.user_id == currentUserId) continue
                val key = "${s.user_id}:stage"
                wanted.add(key)
                // Lower id offers. Example: users 7 and 42 — user 7 is initiator, user 42 waits
                // and answers.
                val initiator = currentUserId < s.user_id  // deterministic initiator
                val entry = getOrCreatePeer(s.user_id, "stage", initiator) ?: continue
                val added = attachTracks(entry)
                if (initiator) {
                    // Offers when tracks changed or when this link has never had a local
                    // description, i.e. a new link.
                    if (added || entry.pc.localDescription == null) negotiate(entry)
                } else {
                    // Callee asks the offerer to (re)negotiate if new tracks appeared
                    if (added) sendNeedOffer(entry)
                }
            }
        }

        // Relay links:
        //  - member's parent == me   -> I am the relay PARENT, I send my own
        //    and upstream tracks to it.
        //  - member is my own parent -> I receive passively; offers come from
        //    the relay PARENT, not from me.
        for (m in allMembers) {
            if (m.user_id == currentUserId) continue
            // Members whose relay parent is me get a link on which this side is always the
            // offerer.
            if (m.relay_parent_id != null && m.relay_parent_id == currentUserId) {
                val key = "${m.user_id}:relay"
                wanted.add(key)
                val entry = getOrCreatePeer(m.user_id, "relay", initiator = true)
                if (entry != null) {
                    val added = attachTracks(entry)
                    if (added || entry.pc.localDescription == null) negotiate(entry)
                }
            }
            // The child side of a relay link is created only for listeners; it sends no offer and
            // waits for the parent's.
            if (myRelayParentId != null && myRelayParentId == m.user_id && myRole == "listener") {
                val key = "${m.user_id}:relay"
                wanted.add(key)
                getOrCreatePeer(m.user_id, "relay", initiator = false)
            }
        }

        // Close peers no longer needed
        val stale = peers.keys.filter { it !in wanted }
        // Cleanup first drops tracks owned by the departed peer id, then tracks received over this
        // very link, which on relay links belong to other users.
        for (k in stale) {
            // Takes the user id before the colon, e.g. "42:relay" gives 42.
            val peerUid = k.substringBefore(":").toIntOrNull()
            if (peerUid != null) {
                remoteVideoTracks.remove(peerUid)
                upstreamTracks.entries.removeIf { it.value.first == peerUid }
            }
            // Receiver tracks are collected before closing, since they cannot be read from the
            // connection afterwards.
            peers[k]?.let { closing ->
                val linkTracks = try { closing.pc.receivers.mapNotNull { it.track() }.toSet() } catch (_: Exception) { emptySet<MediaStreamTrack>() }
                upstreamTracks.values.removeIf { it.second in linkTracks }
                remoteVideoTracks.values.removeIf { it in linkTracks }
            }
            // Closed, then disposed; each step is guarded so a failure in one does not skip the
            // other.
            peers.remove(k)?.let { try { it.pc.close() } catch (_: Exception) {}; try { it.pc.dispose() } catch (_: Exception) {} }
            pendingIce.remove(k)
        }
        // Children still being sent tracks from the closed link get those senders removed and a
        // new offer.
        if (stale.isNotEmpty()) syncRelayTracksOnChildren()
    }

    /**
     * An existing entry is returned as is, keeping the initiator flag it was first created with
     * even if a different one is requested now.
     */
    private fun getOrCreatePeer(peerId: Int, purpose: String, initiator: Boolean): PeerEntry? {
        val key = "$peerId:$purpose"
        peers[key]?.let { return it }
        val f = factory ?: return null
        // Only STUN servers are listed, used to discover public candidate addresses.
        val iceServers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer()
        )
        // Unified Plan gives per-track transceivers and mids, which the mid-to-owner maps depend
        // on; all media is bundled on one transport with RTCP multiplexed.
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        // The observer closes over key, peerId and purpose, so every callback acts on this one
        // link.
        val pc = f.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(cand: IceCandidate?) {
                if (cand == null) return
                // Candidates produced after leaving a room are dropped instead of sent.
                if (roomId <= 0) return
                // Each local candidate goes straight to the peer through the websocket; the
                // receiver buffers it until its remote description is set.
                SelaWebSocketManager.sendJson(JSONObject().apply {
                    put("type", "live_webrtc_signal")
                    put("room_id", roomId)
                    put("to_user_id", peerId)
                    put("purpose", purpose)
                    put("signal_type", "ice")
                    put("sdpMid", cand.sdpMid)
                    put("sdpMLineIndex", cand.sdpMLineIndex)
                    put("candidate", cand.sdp)
                })
            }
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track() ?: return
                // Decide who this track belongs to.
                //  - stage: the direct peer originated it.
                //  - relay: the peer's mid -> owner map first, then the owner
                //    encoded in the stream id, then the direct peer.
                val owner: Int = if (purpose == "stage") {
                    peerId
                } else {
                    // Looks the entry up by key at callback time; if it is missing, ownership
                    // falls back to the stream id.
                    val entry = peers[key]
                    val fromMid = if (entry == null) null else {
                        try {
                            val rid = receiver.id()
                            // The receiver is matched to its transceiver by id to find the mid,
                            // then the mid is looked up in the owner map the parent sent with its
                            // offer or answer.
                            entry.pc.transceivers.firstOrNull { it.receiver?.id() == rid }
                                ?.mid?.takeIf { it.isNotEmpty() }
                                ?.let { entry.remoteMidOwners[it] }
                        } catch (_: Exception) { null }
                    }
                    fromMid ?: run {
                        // A missing stream id gives an empty string, so parseOwnerUid returns the
                        // direct peer; "sela_u_42" gives 42.
                        val streamId = streams?.firstOrNull()?.id ?: ""
                        parseOwnerUid(streamId, peerId)
                    }
                }
                // Every incoming audio track is enabled at full volume.
                if (track is AudioTrack) {
                    try {
                        track.setEnabled(true)
                        track.setVolume(1.0)
                    } catch (_: Exception) {}
                }
                // Key combines owner and track id, e.g. "42:<trackId>", matching the key format
                // attachTracks uses to forward upstream tracks.
                val tkey = "$owner:${track.id()}"
                // A repeated key replaces the earlier pair, so one track is never forwarded twice.
                upstreamTracks[tkey] = Pair(owner, track)
                if (track is VideoTrack) {
                    // One video per owner: the most recent video track received for that user
                    // replaces the previous one.
                    remoteVideoTracks[owner] = track
                    mainHandler.post { if (!released) onRemoteVideoUpdated() }
                }
                // If we are relay PARENT for some peers, forward this new
                // upstream track to them now.
                syncRelayTracksOnChildren()
            }
            // Runs on a WebRTC callback thread; any follow-up work is scheduled on mainHandler.
            override fun onIceConnectionChange(st: PeerConnection.IceConnectionState?) {
                if (released) return
                when (st) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        // Reaching CONNECTED or COMPLETED cancels the pending debounce, so a link
                        // that recovers triggers nothing.
                        disconnectTimers.remove(key)?.let { mainHandler.removeCallbacks(it) }
                    }
                    PeerConnection.IceConnectionState.FAILED,
                    PeerConnection.IceConnectionState.DISCONNECTED -> {
                        // Our relay parent is lost -> report it through
                        // onRelayParentFailed. Debounced: a FAILED is acted on
                        // after 2.5s, a DISCONNECTED after 8s so a brief
                        // network flap can recover on its own.
                        if (purpose == "relay" && myRelayParentId == peerId &&
                            !disconnectTimers.containsKey(key)) {
                            // The runnable removes its own key and re-checks release, room and
                            // websocket state before reporting, because conditions may have
                            // changed during the delay.
                            val r = Runnable {
                                disconnectTimers.remove(key)
                                if (!released && roomId > 0 && SelaWebSocketManager.isConnected()) {
                                    onRelayParentFailed(peerId)
                                }
                            }
                            disconnectTimers[key] = r
                            // 2500 ms for FAILED, 8000 ms for DISCONNECTED.
                            mainHandler.postDelayed(r, if (st == PeerConnection.IceConnectionState.FAILED) 2500L else 8000L)
                        }
                        // Stage peer FAILED: after 2.5s the initiator
                        // renegotiates with an ICE restart; the passive side
                        // asks for a fresh offer.
                        if (purpose == "stage" && st == PeerConnection.IceConnectionState.FAILED &&
                            !disconnectTimers.containsKey(key)) {
                            // After the delay the offerer restarts ICE; the other side sends
                            // need_offer so the offerer does so.
                            val r = Runnable {
                                disconnectTimers.remove(key)
                                val e = peers[key]
                                if (!released && roomId > 0 && SelaWebSocketManager.isConnected() && e != null) {
                                    if (e.initiator) negotiate(e, iceRestart = true) else sendNeedOffer(e)
                                }
                            }
                            disconnectTimers[key] = r
                            mainHandler.postDelayed(r, 2500L)
                        }
                    }
                    else -> {}
                }
            }
            // Only an initiator with a deferred negotiation acts; the flag is cleared first, and
            // the retry is posted so it runs outside this callback.
            override fun onSignalingChange(st: PeerConnection.SignalingState?) {
                // Run a deferred renegotiation once the link is stable again.
                val e = peers[key]
                if (!released && st == PeerConnection.SignalingState.STABLE &&
                    e != null && e.pendingNegotiate && e.initiator) {
                    e.pendingNegotiate = false
                    mainHandler.post { negotiate(e) }
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            // Left empty: renegotiation is started explicitly wherever attachTracks reports a
            // change.
            override fun onRenegotiationNeeded() {}
        }) ?: return null
        // Registered in peers only after the connection exists; a null connection returns null and
        // callers skip the link.
        val e = PeerEntry(key, peerId, purpose, initiator, pc)
        peers[key] = e
        return e
    }

    /** Owner id encoded in a media stream id ("sela_u_<uid>") or fallback. */
    private fun parseOwnerUid(streamId: String, fallbackUid: Int): Int {
        // Searches anywhere in the id. Digits that overflow Int, e.g. "sela_u_99999999999", make
        // toIntOrNull return null, so the fallback is used.
        val m = Regex("sela_u_(\\d+)").find(streamId)
        return m?.groupValues?.getOrNull(1)?.toIntOrNull() ?: fallbackUid
    }

    /** As relay parent: forward any new upstream tracks to our relay children. */
    private fun syncRelayTracksOnChildren() {
        // Relay entries where this side is initiator are exactly this side's children. Called from
        // syncPeers and from onAddTrack, so a new upstream track reaches children immediately.
        for (entry in peers.values) {
            if (entry.purpose != "relay" || !entry.initiator) continue
            val added = attachTracks(entry)
            if (added) negotiate(entry)
        }
    }

    /**
     * Make sure the PC has senders for the desired tracks and remove senders
     * for tracks that should no longer be sent. Returns true if anything
     * changed (so the caller should negotiate as the initiator).
     */
    internal fun attachTracks(entry: PeerEntry): Boolean {
        // Desired: own media + (relay links we parent) everyone else's upstream tracks
        val desired = LinkedHashMap<String, Pair<Int, MediaStreamTrack>>()
        // Own tracks go on every link, stage and relay alike, but only while this side is host or
        // speaker.
        if (myRole == "host" || myRole == "speaker") {
            localAudioTrack?.let { desired["local_a_${it.id()}"] = Pair(currentUserId, it) }
            localVideoTrack?.let { desired["local_v_${it.id()}"] = Pair(currentUserId, it) }
        }
        // Only the parent side of a relay link forwards upstream tracks; a child never sends
        // received tracks back up.
        if (entry.purpose == "relay" && entry.initiator) {
            for ((key, ownership) in upstreamTracks) {
                // Example: forwarding to child 42 skips every track owned by user 42, so it never
                // receives its own media.
                if (ownership.first == entry.peerId) continue // never echo back
                desired[key] = ownership
            }
        }

        var changed = false
        // Add senders for desired tracks that have none yet.
        for ((tkey, ownership) in desired) {
            // A key that already has a sender is left untouched, so repeated calls do not add
            // duplicate senders.
            if (!entry.sendersByTrackKey.containsKey(tkey)) {
                val sender = attachOrUpdateTrack(entry, ownership.first, ownership.second)
                if (sender != null) {
                    entry.sendersByTrackKey[tkey] = sender
                    entry.senderOwners[sender] = ownership.first
                    changed = true
                }
            }
        }
        // Remove senders whose desired source no longer exists
        val toRemove = entry.sendersByTrackKey.keys.filter { it !in desired }
        // Senders whose key is no longer desired are removed, e.g. after the owner left or local
        // video was released.
        for (tkey in toRemove) {
            val sender = entry.sendersByTrackKey.remove(tkey)
            if (sender != null) {
                entry.senderOwners.remove(sender)
                // removeTrack keeps the transceiver but empties its sender track, which is what
                // lets attachOrUpdateTrack reuse it later.
                try { entry.pc.removeTrack(sender) } catch (_: Exception) {}
                changed = true
            }
        }
        return changed
    }

    /**
     * Attach a sender for [track], reusing a live transceiver of the same media
     * kind that is empty or already carries this track; otherwise add a new one.
     */
    private fun attachOrUpdateTrack(
        entry: PeerEntry,
        ownerUid: Int,
        track: MediaStreamTrack
    ): RtpSender? {
        // Any non-audio track is treated as video.
        val kind = if (track is org.webrtc.AudioTrack)
            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        else MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        try {
            for (tr in entry.pc.transceivers) {
                // Transceivers of the other media kind or already stopped are never reused.
                if (tr.mediaType != kind || tr.isStopped) continue
                // A transceiver is reused when its sender is empty (left by removeTrack) or
                // already carries this track id, so the mid, and thus the mid_owners entry, stays
                // stable across changes.
                if (tr.sender.track() == null || tr.sender.track()!!.id() == track.id()) {
                    // Reuse this transceiver so its mid stays the same.
                    if (tr.sender.track() == null) tr.sender.setTrack(track, false)
                    // Stream id "sela_u_<owner>" lets the receiver attribute the track through
                    // parseOwnerUid when no mid map applies.
                    try { tr.sender.setStreams(listOf("sela_u_$ownerUid")) } catch (_: Exception) {}
                    // Direction is set back to send/receive because removing a track turns the
                    // transceiver's direction toward receive-only.
                    try { tr.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV) } catch (_: Exception) {}
                    tr.sender?.let { applyVideoSenderBitrate(it) }
                    return tr.sender
                }
            }
        } catch (_: Exception) {}
        return try {
            // No reusable transceiver: a new one is added; a failure returns null and attachTracks
            // records nothing for this key.
            val added = entry.pc.addTrack(track, listOf("sela_u_$ownerUid"))
            added?.let { applyVideoSenderBitrate(it) }
            added
        } catch (_: Exception) { null }
    }

    /** mid -> ownerUid map from this PC's local track transceivers (relay). */
    internal fun buildMidOwnersJson(entry: PeerEntry): JSONObject {
        // Mids are assigned only once a local description is applied, which is why this runs in
        // the setLocalDescription success callbacks. Example output: {"0": 7, "1": 42}.
        val out = JSONObject()
        try {
            for (tr in entry.pc.transceivers) {
                val mid = tr.mid ?: continue
                // Transceivers whose sender was not placed by attachTracks have no owner entry and
                // are left out.
                val uid = entry.senderOwners[tr.sender]
                if (mid.isNotEmpty() && uid != null) out.put(mid, uid)
            }
        } catch (_: Exception) {}
        return out
    }

    /** Cache a remote peer's mid->owner map so its forwarded tracks attribute correctly. */
    private fun saveRemoteMidOwners(entry: PeerEntry, midObj: JSONObject?) {
        // Entries accumulate and a repeated mid is overwritten; the map is discarded only with its
        // PeerEntry.
        if (midObj == null) return
        val it = midObj.keys()
        while (it.hasNext()) {
            val mid = it.next()
            // Values that are missing, not numbers, or not positive are skipped.
            val uid = midObj.optInt(mid, -1)
            if (uid > 0) entry.remoteMidOwners[mid] = uid
        }
    }

    /**
     * Silent no-op when released, outside a room or with the websocket down; nothing is retried
     * later.
     */
    private fun sendNeedOffer(entry: PeerEntry) {
        if (released || roomId <= 0 || !SelaWebSocketManager.isConnected()) return
        SelaWebSocketManager.sendJson(JSONObject().apply {
            put("type", "live_webrtc_signal")
            put("room_id", roomId)
            put("to_user_id", entry.peerId)
            put("purpose", entry.purpose)
            put("signal_type", "need_offer")
        })
    }

    /**
     * With the websocket down, the request is only flagged as pending; the retry happens from
     * onSignalingChange, which acts only for initiators.
     */
    internal fun negotiate(entry: PeerEntry, iceRestart: Boolean = false) {
        if (released) return
        if (!SelaWebSocketManager.isConnected()) {
            entry.pendingNegotiate = true
            return
        }
        // Never offers while an offer is in flight or the link is not stable; the flag makes
        // onSignalingChange retry at the next STABLE.
        if (entry.makingOffer || entry.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            // Busy: retried from onSignalingChange once the link is stable.
            entry.pendingNegotiate = true
            return
        }
        // Set before the asynchronous createOffer and cleared in every success and failure path
        // below, so a failed offer does not block later ones.
        entry.makingOffer = true
        val c = MediaConstraints()
        c.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        // In audio_stage offers ask to receive video "false", so no incoming video is requested.
        c.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (roomMode == "audio_stage") "false" else "true"))
        // ICE restart on a FAILED stage link lets a new candidate pair be picked.
        if (iceRestart) c.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        entry.pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                // A null offer or a release in the meantime ends the attempt without applying
                // anything.
                if (sdp == null || released) { entry.makingOffer = false; return }
                entry.pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onSetSuccess() {
                        entry.makingOffer = false
                        // The offer is sent only after the local description is set, so the mids
                        // included in mid_owners already exist.
                        SelaWebSocketManager.sendJson(JSONObject().apply {
                            put("type", "live_webrtc_signal")
                            put("room_id", roomId)
                            put("to_user_id", entry.peerId)
                            put("purpose", entry.purpose)
                            put("signal_type", "offer")
                            put("sdp", sdp.description)
                            // Relay links: tell the child which mid carries which user.
                            if (entry.purpose == "relay") put("mid_owners", buildMidOwnersJson(entry))
                        })
                    }
                    override fun onCreateFailure(p0: String?) { entry.makingOffer = false }
                    override fun onSetFailure(p0: String?) { entry.makingOffer = false }
                }, sdp)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(p0: String?) { entry.makingOffer = false }
            override fun onSetFailure(p0: String?) { entry.makingOffer = false }
        }, c)
    }

    /** Entry point from the WS layer for inbound live_webrtc_signal. */
    fun handleSignal(data: JSONObject) {
        // Signals for another room, or without a positive from_user_id, are dropped.
        if (released || data.optInt("room_id", -1) != roomId) return
        val fromUid = data.optInt("from_user_id", -1)
        if (fromUid <= 0) return
        // A missing purpose is treated as "relay".
        val purpose = data.optString("purpose", "relay")
        val sigType = data.optString("signal_type", "")
        val entryKey = "$fromUid:$purpose"
        when (sigType) {
            "need_offer" -> {
                // The other side wants us to (re)negotiate.
                val entry = peers[entryKey] ?: getOrCreatePeer(fromUid, purpose, initiator = (purpose == "relay" || currentUserId < fromUid))
                    ?: return
                // Only the offering side answers need_offer: it refreshes its senders and offers,
                // even if attachTracks found nothing new.
                if (entry.initiator) {
                    attachTracks(entry)
                    negotiate(entry)
                }
            }
            "offer" -> {
                val sdp = data.optString("sdp", "")
                if (sdp.isEmpty()) return
                val isRelay = purpose == "relay"
                // Callee side of relay links is the listener (initiator=false)
                val initiator = !isRelay && currentUserId < fromUid
                // Relay links opened by an offer are always non-initiator on this side; stage
                // links use the lower-id rule.
                val entry = getOrCreatePeer(fromUid, purpose, initiator) ?: return
                // Cache this peer's mid->owner map BEFORE applying the remote offer
                // so forwarded tracks attribute to the right user.
                saveRemoteMidOwners(entry, data.optJSONObject("mid_owners"))
                // Relay: the child is polite. Stage: the higher id is polite, e.g. user 42
                // receiving from user 7 is polite; user 7 in the same situation is impolite.
                val polite = if (isRelay) !entry.initiator else currentUserId > fromUid
                // Glare: an impolite side that is busy ignores the incoming offer
                if (!polite && (entry.pc.signalingState() != PeerConnection.SignalingState.STABLE
                    || entry.makingOffer)) return
                // An impolite side that is busy has already returned above, so only an idle or
                // polite side applies the incoming offer.
                entry.pc.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onSetSuccess() {
                        // After remoteSet is true, candidates go straight to the connection; those
                        // already buffered are flushed next.
                        entry.remoteSet = true
                        flushIce(entry)
                        // Attach our own tracks before answering so the answer
                        // includes them.
                        attachTracks(entry)
                        // The answer is created after attachTracks so this side's own tracks are
                        // included in it.
                        entry.pc.createAnswer(object : SdpObserver {
                            override fun onCreateSuccess(ans: SessionDescription?) {
                                if (ans == null) return
                                entry.pc.setLocalDescription(object : SdpObserver {
                                    override fun onCreateSuccess(p0: SessionDescription?) {}
                                    override fun onSetSuccess() {
                                        // The answer is sent only after being set locally, so
                                        // relay mid_owners reflect the final mids.
                                        SelaWebSocketManager.sendJson(JSONObject().apply {
                                            put("type", "live_webrtc_signal")
                                            put("room_id", roomId)
                                            put("to_user_id", fromUid)
                                            put("purpose", purpose)
                                            put("signal_type", "answer")
                                            put("sdp", ans.description)
                                            // Relay links: label our mids by owner.
                                            if (purpose == "relay") put("mid_owners", buildMidOwnersJson(entry))
                                        })
                                    }
                                    override fun onCreateFailure(p0: String?) {}
                                    override fun onSetFailure(p0: String?) {}
                                }, ans)
                            }
                            override fun onSetSuccess() {}
                            override fun onCreateFailure(p0: String?) {}
                            override fun onSetFailure(p0: String?) {}
                        }, MediaConstraints())
                    }
                    override fun onCreateFailure(p0: String?) {}
                    override fun onSetFailure(p0: String?) {}
                }, SessionDescription(SessionDescription.Type.OFFER, sdp))
            }
            "answer" -> {
                // Answers for unknown links are ignored, since this side made no offer on them.
                val sdp = data.optString("sdp", "")
                val entry = peers[entryKey] ?: return
                if (sdp.isEmpty()) return
                saveRemoteMidOwners(entry, data.optJSONObject("mid_owners"))
                entry.pc.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onSetSuccess() {
                        entry.remoteSet = true
                        flushIce(entry)
                    }
                    override fun onCreateFailure(p0: String?) {}
                    override fun onSetFailure(p0: String?) {}
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "ice" -> {
                val candStr = data.optString("candidate", "")
                if (candStr.isEmpty()) return
                // A missing sdpMid becomes an empty string and a missing index becomes 0.
                val cand = IceCandidate(
                    data.optString("sdpMid", ""),
                    data.optInt("sdpMLineIndex", 0),
                    candStr
                )
                val entry = peers[entryKey]
                // Buffered when the link does not exist yet or its remote description is not set;
                // flushIce adds them later.
                if (entry == null || !entry.remoteSet) {
                    pendingIce.getOrPut(entryKey) { mutableListOf() }.add(cand)
                } else {
                    entry.pc.addIceCandidate(cand)
                }
            }
        }
    }

    /**
     * The list is removed from the map before being added, so a flush never runs twice on the same
     * candidates; a single bad candidate does not stop the rest.
     */
    internal fun flushIce(entry: PeerEntry) {
        val list = pendingIce.remove(entry.key) ?: return
        for (c in list) {
            try { entry.pc.addIceCandidate(c) } catch (_: Exception) {}
        }
    }

    // ─── Release ────────────────────────────────────────────────────────────

    fun releaseAll() {
        // Setting released first makes every callback and timer that still fires return early.
        released = true
        // Clears every posted runnable, including pending UI notifications and deferred
        // negotiations.
        mainHandler.removeCallbacksAndMessages(null)
        for (r in disconnectTimers.values) mainHandler.removeCallbacks(r)
        disconnectTimers.clear()
        // Peer connections are closed and disposed before the factory that created them.
        for (entry in peers.values) {
            try { entry.pc.close() } catch (_: Exception) {}
            try { entry.pc.dispose() } catch (_: Exception) {}
        }
        peers.clear()
        pendingIce.clear()
        upstreamTracks.clear()
        remoteVideoTracks.clear()
        // Local capture and tracks go next, also before the factory is disposed.
        releaseLocalMedia()
        // After this the factory is null, so any later initEngine or peer creation would need a
        // fresh instance; released also blocks configureRoomState.
        try { factory?.dispose() } catch (_: Exception) {}
        factory = null
        // eglBase is a val, so the manager cannot render or encode video again after this.
        try { eglBase.release() } catch (_: Exception) {}
        // Released only if still held; the four-hour timeout may already have freed it.
        try { wakeLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        wakeLock = null
        // Audio state is handed back: focus is abandoned, the device callback unregistered,
        // Bluetooth or communication-device routing cleared, and the mode returned to normal.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager?.abandonAudioFocus(null)
            }
            (audioDeviceCallback as? AudioDeviceCallback)?.let { audioManager?.unregisterAudioDeviceCallback(it) }
            audioDeviceCallback = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager?.clearCommunicationDevice()
            } else {
                try {
                    audioManager?.isBluetoothScoOn = false
                    audioManager?.stopBluetoothSco()
                } catch (_: Exception) {}
            }
            audioManager?.isSpeakerphoneOn = false
            // Mode is restored last, after routing has been cleared; any exception in this block
            // leaves the remaining steps undone.
            audioManager?.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }
}
