/*
 * Runs one peer-to-peer voice or video call as an Android activity, using WebRTC for media and
 * SelaWebSocketManager for signaling JSON. onCreate reads the intent and either shows ringing
 * controls for an incoming call or starts an outgoing one. Both paths check permissions, then
 * reach beginCallFlow, which builds the connection in initWebRtc and exchanges an offer and
 * answer. Remote ICE candidates are queued under iceLock until a remote description exists, then
 * flushed. Every ending path reaches cleanupAndFinish, which the isEnding flag lets run only once;
 * it releases media objects, restores audio routing and finishes the activity.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton

import de.hdodenhof.circleimageview.CircleImageView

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
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The activity registers itself as a socket event listener in onCreate and removes itself in
 * cleanupAndFinish, so events stop arriving once teardown begins.
 */
class VoiceCallActivity : SelaBaseActivity(), SelaWebSocketManager.EventListener {

    companion object {
        @Volatile
        var isCallActive: Boolean = false

        /**
         * Guards PeerConnectionFactory.initialize so it runs at most once per process across
         * activity instances, while each call still builds and disposes its own factory.
         */
        @Volatile
        private var isFactoryInitialized = false
    }

    private lateinit var tvStatus: TextView
    private lateinit var layoutIncoming: LinearLayout
    private lateinit var layoutActive: LinearLayout
    private lateinit var layoutVideoExtra: LinearLayout
    private lateinit var layoutCallerInfo: LinearLayout
    private lateinit var imgCallAvatar: CircleImageView
    private lateinit var btnMute: MaterialButton
    private lateinit var btnSpeaker: MaterialButton
    private lateinit var btnToggleCam: MaterialButton
    private lateinit var btnSwitchCam: MaterialButton
    private lateinit var remoteVideoView: SurfaceViewRenderer
    private lateinit var localVideoView: SurfaceViewRenderer
    private lateinit var tvModeBadge: TextView

    /**
     * Both ids keep the -1 default until read from preferences and the intent; onCreate finishes
     * at once if they fail validation.
     */
    private var currentUserId = -1
    private var peerId = -1
    private var peerName: String = ""
    private var peerAvatar: String? = null
    private var convId = -1

    private var isIncoming = false
    var isVideoCall = false
    private var isSpeaker = false
    private var isMuted = false
    private var isCameraEnabled = true
    /**
     * Set first thing in cleanupAndFinish; the timer, the timeout, ICE state handling and
     * failCallWithMessage all check it, so nothing acts on released objects after teardown starts.
     */
    private var isEnding = false

    private var peerConnectionFactory: PeerConnectionFactory? = null
    var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var eglBase: EglBase? = null

    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Zero means the call never connected. It is set once, on the first CONNECTED or COMPLETED ICE
     * state, and drives the call timer, the no-answer timeout, the end-of-call toast and the
     * filtering of late rejections.
     */
    private var callConnectedAtMs = 0L
    /**
     * The remote offer passed in through the intent; acceptIncomingCall refuses to proceed when it
     * is null or empty.
     */
    private var incomingOfferSdp: String? = null

    private var ringtone: Ringtone? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lock shared by pendingIceCandidates and remoteDescriptionSet, so a candidate cannot be
     * queued just after the queue was flushed and then be stranded.
     */
    private val iceLock = Any()
    private val pendingIceCandidates = mutableListOf<IceCandidate>()

    /**
     * Becomes true once either side's remote description is applied; it is never reset, because
     * each activity instance handles a single call.
     */
    @Volatile
    private var remoteDescriptionSet = false

    /**
     * Updates the elapsed-time label once a second by reposting itself on the main handler, and
     * stops by itself once isEnding is set or no connect time exists.
     */
    private val callTimerRunnable = object : Runnable {
        override fun run() {
            if (!isEnding && callConnectedAtMs > 0L) {
                // Elapsed whole seconds formatted as minutes and seconds: 125 s gives "02:05", and
                // 6000 s gives "100:00" because the minutes field only pads to two digits.
                val elapsed = ((System.currentTimeMillis() - callConnectedAtMs) / 1000).toInt()
                val timeStr = String.format("%02d:%02d", elapsed / 60, elapsed % 60)
                tvStatus.text = timeStr
                if (isVideoCall) tvModeBadge.text = "🔒 $peerName • $timeStr"
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Fires only while the call is still unconnected, so a timeout that was not cancelled in time
     * does nothing after connection; otherwise it ends the call and notifies the peer.
     */
    private val timeoutRunnable = Runnable {
        if (!isEnding && callConnectedAtMs == 0L) {
            Toast.makeText(this, getString(com.alvitra.app.R.string.call_no_answer), Toast.LENGTH_SHORT).show()
            hangupAndFinish(notifyPeer = true)
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val callPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val audioGranted = permissions[android.Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Camera permission counts as granted for voice calls, where it is never requested.
        val videoGranted = !isVideoCall ||
            permissions[android.Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        if (audioGranted && videoGranted) {
            beginCallFlow()
        } else {
            Toast.makeText(this, getString(com.alvitra.app.R.string.call_perm_av), Toast.LENGTH_LONG).show()
            // Only an incoming call notifies the peer on denial; an outgoing call has not sent its
            // offer yet, so there is nothing to end on the other side.
            hangupAndFinish(notifyPeer = isIncoming)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before validation so that the early-return path below can reset it.
        isCallActive = true

        // API 27 and later use the activity methods to show over the lock screen and wake the
        // display; older versions use the equivalent window flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Keeps the display on for the whole call, including on the connected screen.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_voice_call)

        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)

        isIncoming = intent.getBooleanExtra("IS_INCOMING", false)
        isVideoCall = intent.getBooleanExtra("IS_VIDEO", false)
        peerId = intent.getIntExtra("PEER_ID", -1)
        peerName = intent.getStringExtra("PEER_NAME") ?: getString(com.alvitra.app.R.string.common_default_user)
        peerAvatar = intent.getStringExtra("PEER_AVATAR")
        convId = intent.getIntExtra("CONV_ID", -1)
        incomingOfferSdp = intent.getStringExtra("OFFER_SDP")

        // The local user id must be positive. The peer id must be positive or exactly -100;
        // hangupAndFinish applies the same rule before sending call_end.
        if (currentUserId <= 0 || (peerId <= 0 && peerId != -100)) {
            isCallActive = false
            finish()
            return
        }

        // Video calls start on the loudspeaker and voice calls on the earpiece;
        // requestCallAudioFocus applies this value later.
        isSpeaker = isVideoCall

        tvStatus = findViewById(R.id.tvCallStatus)
        layoutIncoming = findViewById(R.id.layoutIncomingControls)
        layoutActive = findViewById(R.id.layoutActiveControls)
        layoutVideoExtra = findViewById(R.id.layoutVideoExtraControls)
        layoutCallerInfo = findViewById(R.id.layoutAudioCallerInfo)
        imgCallAvatar = findViewById(R.id.imgCallAvatar)
        btnMute = findViewById(R.id.btnMuteCall)
        btnSpeaker = findViewById(R.id.btnSpeakerCall)
        btnToggleCam = findViewById(R.id.btnToggleCameraCall)
        btnSwitchCam = findViewById(R.id.btnSwitchCameraCall)
        remoteVideoView = findViewById(R.id.remoteVideoView)
        localVideoView = findViewById(R.id.localVideoView)
        tvModeBadge = findViewById(R.id.tvCallModeBadge)

        tvModeBadge.text = getString(if (isVideoCall) com.alvitra.app.R.string.call_direct_video else com.alvitra.app.R.string.call_direct_voice)

        findViewById<TextView>(R.id.tvCallName).text = peerName

        // Avatar values that do not start with "http" are treated as paths and prefixed with a
        // fixed host; absolute http and https URLs are loaded unchanged.
        if (!peerAvatar.isNullOrEmpty()) {
            var url = peerAvatar!!
            if (!url.startsWith("http")) url = "https://media.example$url"
            Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(imgCallAvatar)
        }

        // One EGL context serves both renderers and, in initWebRtc, the video codec factories.
        // Voice calls leave eglBase null, and initWebRtc uses that to skip all video setup.
        if (isVideoCall) {
            eglBase = EglBase.create()
            remoteVideoView.init(eglBase!!.eglBaseContext, null)
            remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            remoteVideoView.setEnableHardwareScaler(true)

            localVideoView.init(eglBase!!.eglBaseContext, null)
            localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            // Puts the local preview surface above the remote video surface; setMirror makes the
            // front camera preview look like a mirror.
            localVideoView.setZOrderMediaOverlay(true)
            localVideoView.setMirror(true)
            localVideoView.setEnableHardwareScaler(true)
            localVideoView.visibility = View.VISIBLE
            remoteVideoView.visibility = View.VISIBLE
            layoutVideoExtra.visibility = View.VISIBLE
        }

        updateSpeakerButtonUi()

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Clears any incoming-call notification, then makes sure the socket is connected for this
        // user before listening for signaling events.
        SelaCallService.cancelIncomingCallNotification(this)
        SelaWebSocketManager.connect(currentUserId)
        SelaWebSocketManager.addListener(this)

        // Accepting swaps the 45-second ring timeout for a 25-second connect timeout and then runs
        // the same permission path as an outgoing call.
        findViewById<MaterialButton>(R.id.btnAcceptCall).setOnClickListener {
            stopRingtone()
            mainHandler.removeCallbacks(timeoutRunnable)
            layoutIncoming.visibility = View.GONE
            layoutActive.visibility = View.VISIBLE
            tvStatus.text = getString(com.alvitra.app.R.string.call_preparing)
            mainHandler.postDelayed(timeoutRunnable, 25000)
            ensurePermissionsAndBegin()
        }

        // Rejecting sends call_reject instead of call_end and does not wait for any reply before
        // tearing down.
        findViewById<MaterialButton>(R.id.btnRejectCall).setOnClickListener {
            stopRingtone()
            sendSignal("call_reject")
            cleanupAndFinish()
        }

        findViewById<MaterialButton>(R.id.btnHangupCall).setOnClickListener {
            hangupAndFinish(notifyPeer = true)
        }

        // Muting disables the local track rather than removing it. initWebRtc reads isMuted when
        // it creates the track, so a mute set before setup still applies.
        btnMute.setOnClickListener {
            isMuted = !isMuted
            localAudioTrack?.setEnabled(!isMuted)
            btnMute.text = getString(if (isMuted) com.alvitra.app.R.string.call_muted_btn else com.alvitra.app.R.string.call_mute)
            btnMute.setBackgroundColor(if (isMuted) 0xFFDC2626.toInt() else 0xCC334155.toInt())
        }

        btnSpeaker.setOnClickListener {
            isSpeaker = !isSpeaker
            audioManager?.isSpeakerphoneOn = isSpeaker
            updateSpeakerButtonUi()
        }

        // Disabling the track stops sending frames while the camera keeps running; INVISIBLE hides
        // the preview but keeps its layout space.
        btnToggleCam.setOnClickListener {
            isCameraEnabled = !isCameraEnabled
            localVideoTrack?.setEnabled(isCameraEnabled)
            localVideoView.visibility = if (isCameraEnabled) View.VISIBLE else View.INVISIBLE
            btnToggleCam.text = getString(if (isCameraEnabled) com.alvitra.app.R.string.call_cam_off else com.alvitra.app.R.string.call_cam_on_btn)
            btnToggleCam.setBackgroundColor(if (isCameraEnabled) 0xCC334155.toInt() else 0xFFDC2626.toInt())
        }

        btnSwitchCam.setOnClickListener {
            // Switches between the device's cameras without a completion handler, and does nothing
            // when no capturer was created.
            videoCapturer?.switchCamera(null)
        }

        // Incoming calls ring for up to 45 seconds before the timeout ends them; outgoing calls
        // begin setup immediately and start their own timeout after setup.
        if (isIncoming) {
            layoutIncoming.visibility = View.VISIBLE
            layoutActive.visibility = View.GONE
            tvStatus.text = getString(if (isVideoCall) com.alvitra.app.R.string.call_incoming_vid else com.alvitra.app.R.string.call_incoming_voice)
            startRingtone()
            mainHandler.postDelayed(timeoutRunnable, 45000)
        } else {
            layoutIncoming.visibility = View.GONE
            layoutActive.visibility = View.VISIBLE
            tvStatus.text = getString(com.alvitra.app.R.string.call_calling)
            ensurePermissionsAndBegin()
        }
    }

    /**
     * Only replaces the stored intent; the call fields read in onCreate are not read again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Blue background marks speaker on and translucent slate marks it off, the same off colour the
     * mute and camera buttons use.
     */
    private fun updateSpeakerButtonUi() {
        btnSpeaker.text = getString(if (isSpeaker) com.alvitra.app.R.string.call_speaker_on else com.alvitra.app.R.string.call_speaker)
        btnSpeaker.setBackgroundColor(if (isSpeaker) 0xFF2563EB.toInt() else 0xCC334155.toInt())
    }

    /**
     * Requests only the missing permissions. When none are missing the call begins synchronously;
     * otherwise the launcher callback continues the flow.
     */
    private fun ensurePermissionsAndBegin() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.RECORD_AUDIO)
        }
        if (isVideoCall && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.CAMERA)
        }
        if (needed.isEmpty()) {
            beginCallFlow()
        } else {
            callPermissionsLauncher.launch(needed.toTypedArray())
        }
    }

    private fun beginCallFlow() {
        if (isIncoming) acceptIncomingCall() else startOutgoingCall()
    }

    /**
     * Switches the audio system to communication mode and applies the speaker choice before taking
     * transient focus. On API 26 and later the request object is kept so cleanupAndFinish can
     * abandon exactly this request. The empty listener ignores focus changes.
     */
    private fun requestCallAudioFocus() {
        val am = audioManager ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = isSpeaker
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener { }
                .build()
            am.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * Prefers the first front-facing camera, then falls back to the first other camera. It returns
     * null on a device without cameras, and initWebRtc then sets up the call with audio only.
     */
    private fun createCameraCapturer(): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(this)
        for (name in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(name)) {
                return enumerator.createCapturer(name, null)
            }
        }
        for (name in enumerator.deviceNames) {
            if (!enumerator.isFrontFacing(name)) {
                return enumerator.createCapturer(name, null)
            }
        }
        return null
    }

    /**
     * Builds the factory, connection and local tracks. On any exception it shows a toast and
     * returns false, and callers then tear the call down. peerConnection is assigned as soon as
     * the connection exists, so cleanupAndFinish closes and disposes it along with whatever else
     * a failed setup created.
     */
    private fun initWebRtc(): Boolean {
        // Makes setup idempotent, so a second call returns true without building a second
        // connection.
        if (peerConnection != null) return true

        return try {
            // Focus and communication mode are taken before anything can fail, and
            // cleanupAndFinish restores them even when setup fails.
            requestCallAudioFocus()

            if (!isFactoryInitialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                        .createInitializationOptions()
                )
                isFactoryInitialized = true
            }

            // Asks for the device's hardware echo canceller and noise suppressor on the audio
            // module that the factory will use.
            val audioDeviceModule = JavaAudioDeviceModule.builder(applicationContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()

            val factoryBuilder = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)

            // Hardware-capable codec factories tied to the shared EGL context are added only for
            // video calls.
            if (isVideoCall && eglBase != null) {
                factoryBuilder
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
            }

            peerConnectionFactory = factoryBuilder.createPeerConnectionFactory()
            // Releases this method's handle on the audio module once the factory has been built
            // with it.
            audioDeviceModule.release()

            // Only STUN servers are listed, so candidates come from host and server-reflexive
            // discovery with no relay configured.
            val iceServers = listOf(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun3.l.google.com:19302").createIceServer()
            )

            // Unified Plan with max-bundle and required RTCP mux carries all audio, video and
            // control traffic over a single transport.
            val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            }

            // If createPeerConnection returns null, setup returns false without a toast and the
            // caller tears the call down.
            val pc = peerConnectionFactory!!.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
                // Each local candidate is sent as it is gathered, as call_ice with its mid, line
                // index and SDP, and the remote side's queueing handles early arrivals. A null
                // candidate is skipped.
                override fun onIceCandidate(candidate: IceCandidate?) {
                    if (candidate == null) return
                    val j = JSONObject().apply {
                        put("type", "call_ice")
                        put("to_user_id", peerId)
                        put("sdpMid", candidate.sdpMid)
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                        put("candidate", candidate.sdp)
                    }
                    SelaWebSocketManager.sendJson(j)
                }

                override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}

                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                    // ICE callbacks arrive off the main thread, so the state change is posted to
                    // the main looper before it touches views or call fields.
                    mainHandler.post {
                        if (isEnding) return@post
                        when (newState) {
                            PeerConnection.IceConnectionState.CONNECTED,
                            PeerConnection.IceConnectionState.COMPLETED -> {
                                // Only the first connection records a start time, cancels the
                                // no-answer timeout and starts the timer; reconnecting later
                                // leaves the timer running from the original start.
                                if (callConnectedAtMs == 0L) {
                                    callConnectedAtMs = System.currentTimeMillis()
                                    mainHandler.removeCallbacks(timeoutRunnable)
                                    mainHandler.post(callTimerRunnable)
                                }
                            }
                            // FAILED or CLOSED ends the call without sending call_end. The toast
                            // says the call ended if it had connected, or reports a link failure
                            // if it never did. Other states, including DISCONNECTED, are ignored.
                            PeerConnection.IceConnectionState.FAILED,
                            PeerConnection.IceConnectionState.CLOSED -> {
                                val endMsg = if (callConnectedAtMs > 0) {
                                    getString(com.alvitra.app.R.string.call_ended_toast)
                                } else {
                                    getString(com.alvitra.app.R.string.call_direct_link_fail)
                                }
                                Toast.makeText(this@VoiceCallActivity, endMsg, Toast.LENGTH_SHORT).show()
                                cleanupAndFinish()
                            }
                            else -> {}
                        }
                    }
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onDataChannel(channel: DataChannel?) {}
                override fun onRenegotiationNeeded() {}

                // Only remote video tracks need a sink; they are attached to the remote view on
                // the main thread, which also hides the caller avatar block. Remote audio tracks
                // are left alone.
                override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                    val track = receiver?.track()
                    if (isVideoCall && track is org.webrtc.VideoTrack) {
                        mainHandler.post {
                            track.addSink(remoteVideoView)
                            layoutCallerInfo.visibility = View.INVISIBLE
                            tvModeBadge.text = "🔒 $peerName"
                        }
                    }
                }
            }) ?: return false
            peerConnection = pc

            // Legacy constraint keys that request echo cancellation, noise suppression and
            // automatic gain control on the local audio source.
            val audioConstraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            }
            audioSource = peerConnectionFactory!!.createAudioSource(audioConstraints)
            localAudioTrack = peerConnectionFactory!!.createAudioTrack("SELA_AUDIO_0", audioSource)
            localAudioTrack!!.setEnabled(!isMuted)
            // Audio and video are added under the same stream id, so the remote side receives them
            // as one stream.
            pc.addTrack(localAudioTrack!!, listOf("SELA_STREAM"))

            if (isVideoCall && eglBase != null) {
                val capturer = createCameraCapturer()
                if (capturer != null) {
                    val texHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                    val vSrc = peerConnectionFactory!!.createVideoSource(capturer.isScreencast)
                    capturer.initialize(texHelper, applicationContext, vSrc.capturerObserver)
                    // Starts capturing at 640 by 480 and 24 frames per second. The track's enabled
                    // state follows isCameraEnabled, so a camera turned off before setup stays
                    // off.
                    capturer.startCapture(640, 480, 24)
                    val vTrack = peerConnectionFactory!!.createVideoTrack("SELA_VIDEO_0", vSrc)
                    vTrack.setEnabled(isCameraEnabled)
                    vTrack.addSink(localVideoView)
                    // The capture objects are stored in fields only after they are all built, and
                    // cleanupAndFinish disposes them from these fields.
                    videoCapturer = capturer
                    surfaceTextureHelper = texHelper
                    videoSource = vSrc
                    localVideoTrack = vTrack
                    pc.addTrack(vTrack, listOf("SELA_STREAM"))
                }
            }

            peerConnection = pc
            true
        } catch (e: Exception) {
            Toast.makeText(this, getString(com.alvitra.app.R.string.call_init_err_fmt, e.message ?: ""), Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Setup failure ends the call without call_end, because no offer has gone out yet.
     */
    private fun startOutgoingCall() {
        if (!initWebRtc()) {
            cleanupAndFinish()
            return
        }

        tvStatus.text = getString(com.alvitra.app.R.string.call_ringing)
        // The 45-second no-answer timeout starts only after setup succeeds; the first ICE
        // connection cancels it.
        mainHandler.postDelayed(timeoutRunnable, 45000)

        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // A voice call's offer declines incoming video, so the answer carries no video.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall) "true" else "false"))
        }

        peerConnection?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (sdp == null) return
                // The offer is sent only after it is applied locally, so the peer never receives
                // an offer this connection has not committed to.
                peerConnection?.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        val j = JSONObject().apply {
                            put("type", "call_offer")
                            put("to_user_id", peerId)
                            put("conversation_id", convId)
                            put("call_type", if (isVideoCall) "video" else "audio")
                            put("sdp", sdp.description)
                        }
                        // sendJson reports whether the message went out. On failure the teardown
                        // is posted to the main thread because this callback runs on a WebRTC
                        // thread.
                        val sent = SelaWebSocketManager.sendJson(j)
                        if (!sent) {
                            mainHandler.post {
                                Toast.makeText(this@VoiceCallActivity, getString(com.alvitra.app.R.string.call_server_unavail), Toast.LENGTH_SHORT).show()
                                cleanupAndFinish()
                            }
                        }
                    }

                    override fun onSetFailure(err: String?) {
                        // sendEnd is false for both offer failures, since the peer has not yet
                        // heard of this call.
                        failCallWithMessage(getString(com.alvitra.app.R.string.call_setup_err_fmt, err ?: ""), sendEnd = false)
                    }
                }, sdp)
            }

            override fun onCreateFailure(err: String?) {
                failCallWithMessage(getString(com.alvitra.app.R.string.call_start_err_fmt, err ?: ""), sendEnd = false)
            }
        }, constraints)
    }

    /**
     * Requires the offer from the intent and a working connection; failure sends call_end because
     * the caller is still waiting for an answer.
     */
    private fun acceptIncomingCall() {
        if (incomingOfferSdp.isNullOrEmpty() || !initWebRtc()) {
            hangupAndFinish(notifyPeer = true)
            return
        }

        layoutIncoming.visibility = View.GONE
        layoutActive.visibility = View.VISIBLE
        tvStatus.text = getString(com.alvitra.app.R.string.call_connecting)

        val offerDesc = SessionDescription(SessionDescription.Type.OFFER, incomingOfferSdp)
        peerConnection?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // Candidates that arrived during ringing are applied as soon as the offer is in
                // place, before the answer is created.
                synchronized(iceLock) {
                    remoteDescriptionSet = true
                    flushIceCandidatesLocked()
                }

                val constraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall) "true" else "false"))
                }

                // The answer is created, applied locally and only then sent as call_answer;
                // failure at any step sends call_end.
                peerConnection?.createAnswer(object : SimpleSdpObserver() {
                    override fun onCreateSuccess(answer: SessionDescription?) {
                        if (answer == null) return
                        peerConnection?.setLocalDescription(object : SimpleSdpObserver() {
                            override fun onSetSuccess() {
                                val j = JSONObject().apply {
                                    put("type", "call_answer")
                                    put("to_user_id", peerId)
                                    put("sdp", answer.description)
                                }
                                val sent = SelaWebSocketManager.sendJson(j)
                                if (!sent) {
                                    mainHandler.post {
                                        Toast.makeText(this@VoiceCallActivity, getString(com.alvitra.app.R.string.call_send_ans_fail), Toast.LENGTH_SHORT).show()
                                        cleanupAndFinish()
                                    }
                                }
                            }

                            override fun onSetFailure(err: String?) {
                                failCallWithMessage(getString(com.alvitra.app.R.string.call_confirm_ans_fail_fmt, err ?: ""), sendEnd = true)
                            }
                        }, answer)
                    }

                    override fun onCreateFailure(err: String?) {
                        failCallWithMessage(getString(com.alvitra.app.R.string.call_answer_fail_fmt, err ?: ""), sendEnd = true)
                    }
                }, constraints)
            }

            override fun onSetFailure(err: String?) {
                failCallWithMessage(getString(com.alvitra.app.R.string.call_read_err_fmt, err ?: ""), sendEnd = true)
            }
        }, offerDesc)
    }

    /**
     * SDP callbacks run off the main thread, so the toast and teardown are posted to the main
     * looper. The isEnding check drops a second failure that arrives after teardown has already
     * started.
     */
    private fun failCallWithMessage(msg: String, sendEnd: Boolean) {
        mainHandler.post {
            if (isEnding) return@post
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            hangupAndFinish(notifyPeer = sendEnd)
        }
    }

    /**
     * Every event except call_offline is ignored unless from_user_id matches peerId, and a missing
     * sender falls back to -1, which never matches a valid peer.
     */
    override fun onWebSocketEvent(event: String, data: JSONObject) {
        when (event) {
            "call_answer" -> {
                if (data.optInt("from_user_id", -1) != peerId) return
                // An answer with an empty or missing SDP is ignored and the call keeps waiting for
                // a usable one.
                val ansSdp = data.optString("sdp", "")
                if (ansSdp.isEmpty()) return
                tvStatus.text = getString(com.alvitra.app.R.string.call_connecting)

                val answerDesc = SessionDescription(SessionDescription.Type.ANSWER, ansSdp)
                peerConnection?.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        synchronized(iceLock) {
                            remoteDescriptionSet = true
                            flushIceCandidatesLocked()
                        }
                    }

                    override fun onSetFailure(err: String?) {
                        failCallWithMessage(getString(com.alvitra.app.R.string.call_accept_ans_fail_fmt, err ?: ""), sendEnd = true)
                    }
                }, answerDesc)
            }
            "call_ice" -> {
                if (data.optInt("from_user_id", -1) != peerId) return
                val candSdp = data.optString("candidate", "")
                val sdpMid = data.optString("sdpMid", "")
                // A missing line index falls back to 0 and a missing mid to an empty string; only
                // an empty candidate string is dropped.
                val sdpMLineIndex = data.optInt("sdpMLineIndex", 0)
                if (candSdp.isEmpty()) return

                val ice = IceCandidate(sdpMid, sdpMLineIndex, candSdp)
                // Candidates that arrive before the remote description is set are queued
                synchronized(iceLock) {
                    if (remoteDescriptionSet) {
                        peerConnection?.addIceCandidate(ice)
                    } else {
                        pendingIceCandidates.add(ice)
                    }
                }
            }
            "call_end" -> {
                if (data.optInt("from_user_id", -1) != peerId) return
                Toast.makeText(this, getString(com.alvitra.app.R.string.call_peer_ended), Toast.LENGTH_SHORT).show()
                cleanupAndFinish()
            }
            "call_busy" -> {
                if (data.optInt("from_user_id", -1) != peerId) return
                Toast.makeText(this, getString(com.alvitra.app.R.string.call_busy), Toast.LENGTH_SHORT).show()
                cleanupAndFinish()
            }
            "call_rejected", "call_reject" -> {
                if (data.optInt("from_user_id", -1) != peerId) return
                // A rejection that arrives after a remote description was set or after the call
                // connected is ignored, so it cannot end an established call.
                if (remoteDescriptionSet || callConnectedAtMs > 0) return

                val reason = data.optString("reason", "")
                // Maps known reason strings to specific messages; any other reason, including
                // none, gives the plain rejection message.
                val rejectMsg = when (reason) {
                    "disabled" -> getString(com.alvitra.app.R.string.call_rejected_disabled)
                    "blocked" -> getString(com.alvitra.app.R.string.call_rejected_blocked)
                    else -> getString(com.alvitra.app.R.string.call_rejected_plain)
                }
                Toast.makeText(this, rejectMsg, Toast.LENGTH_LONG).show()
                cleanupAndFinish()
            }
            "call_offline" -> {
                // No sender check here, so any call_offline event ends the current call.
                Toast.makeText(this, getString(com.alvitra.app.R.string.call_offline), Toast.LENGTH_SHORT).show()
                cleanupAndFinish()
            }
        }
    }

    /**
     * The Locked suffix means the caller must hold iceLock, as both callers in acceptIncomingCall
     * and the answer handler do; the queue is emptied after every candidate has been applied.
     */
    private fun flushIceCandidatesLocked() {
        for (candidate in pendingIceCandidates) {
            peerConnection?.addIceCandidate(candidate)
        }
        pendingIceCandidates.clear()
    }

    /**
     * Sends a bare signal carrying only its type and the peer id, and ignores whether the send
     * succeeded.
     */
    private fun sendSignal(type: String) {
        val j = JSONObject().apply {
            put("type", type)
            put("to_user_id", peerId)
        }
        SelaWebSocketManager.sendJson(j)
    }

    /**
     * Plays the device's default ringtone; any failure is swallowed so a missing or unplayable
     * tone does not stop the incoming-call screen.
     */
    private fun startRingtone() {
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(this, notification)
            ringtone?.play()
        } catch (e: Exception) {}
    }

    /**
     * Clearing the field makes repeated stops harmless, which matters because accept, reject and
     * cleanup all call this method.
     */
    private fun stopRingtone() {
        try { ringtone?.stop() } catch (e: Exception) {}
        ringtone = null
    }

    /**
     * Sends call_end only for a peer id that passes the same check as onCreate, then always tears
     * down.
     */
    private fun hangupAndFinish(notifyPeer: Boolean) {
        if (notifyPeer && (peerId > 0 || peerId == -100)) {
            sendSignal("call_end")
        }
        cleanupAndFinish()
    }

    /**
     * Teardown order matters. Capture stops before the capturer is disposed. Tracks and sources go
     * before the connection, which is closed before it is disposed. The factory goes after
     * everything it created, and the renderers before the EGL context they draw with. Each step
     * has its own try, so one failure does not skip the rest.
     */
    private fun cleanupAndFinish() {
        if (isEnding) return
        isEnding = true
        isCallActive = false

        stopRingtone()
        // Removes every pending runnable and message on the main handler, including the timer, the
        // timeout and any posted ICE or failure handlers.
        mainHandler.removeCallbacksAndMessages(null)
        SelaWebSocketManager.removeListener(this)

        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
        try { localVideoTrack?.dispose() } catch (_: Exception) {}
        try { videoSource?.dispose() } catch (_: Exception) {}
        try { localAudioTrack?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}
        try { peerConnection?.close() } catch (_: Exception) {}
        try { peerConnection?.dispose() } catch (_: Exception) {}
        try { peerConnectionFactory?.dispose() } catch (_: Exception) {}

        // Runs for voice calls too, where the renderers were never initialised; any exception is
        // ignored.
        try { localVideoView.release() } catch (_: Exception) {}
        try { remoteVideoView.release() } catch (_: Exception) {}
        try { eglBase?.release() } catch (_: Exception) {}

        // Fields are cleared so a later initWebRtc or button press sees no stale objects.
        videoCapturer = null
        surfaceTextureHelper = null
        localVideoTrack = null
        videoSource = null
        localAudioTrack = null
        audioSource = null
        peerConnection = null
        peerConnectionFactory = null
        eglBase = null

        // Gives up the focus request and returns the speaker and audio mode to normal, even when
        // setup never finished.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager?.abandonAudioFocus(null)
            }
            audioManager?.isSpeakerphoneOn = false
            audioManager?.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}

        finish()
    }

    /**
     * Back ends the call and notifies the peer rather than leaving it running.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        hangupAndFinish(notifyPeer = true)
    }

    /**
     * Covers destruction by the system or any path that skipped cleanupAndFinish; the isEnding
     * check prevents a second teardown.
     */
    override fun onDestroy() {
        if (!isEnding) cleanupAndFinish()
        super.onDestroy()
    }

    /**
     * No-op base for SdpObserver, so each call site overrides only the callbacks it needs.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
