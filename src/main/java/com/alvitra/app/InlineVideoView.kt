package com.alvitra.app

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * TextureView qui lit une vidéo en boucle via [MediaPlayer], mise à l'échelle
 * dans la vue en conservant son ratio.
 */
class InlineVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    private var currentUri: Uri? = null
    private var onPreparedCallback: ((MediaPlayer) -> Unit)? = null
    private var onErrorCallback: ((MediaPlayer?, Int, Int) -> Boolean)? = null

    private var videoWidth = 0
    private var videoHeight = 0

    /** Vrai quand la piste est décodée et prête à démarrer — distinct de
     *  [MediaPlayer.isPlaying], qui ne bascule qu'au `start()`. */
    private var isPreparedFlag = false

    init {
        surfaceTextureListener = this
    }

    fun setVideoURI(uri: Uri) {
        // The same URI with a live player is a no-op, so playback does not restart. After
        // release() currentUri is null, so the same URI reopens.
        if (currentUri == uri && mediaPlayer != null) return
        currentUri = uri
        releaseMediaPlayer()
        // With no surface yet, only the URI is stored, and onSurfaceTextureAvailable opens it
        // later.
        if (isAvailable && surfaceTexture != null) {
            if (surface == null) surface = Surface(surfaceTexture)
            openVideo()
        }
    }

    fun setOnPreparedListener(listener: (MediaPlayer) -> Unit) {
        onPreparedCallback = listener
    }

    fun setOnErrorListener(listener: (MediaPlayer?, Int, Int) -> Boolean) {
        onErrorCallback = listener
    }

    fun isPlaying(): Boolean = try { mediaPlayer?.isPlaying == true } catch (_: Exception) { false }

    /** Vrai seulement quand la source est décodée et prête à démarrer
     *  (après `onPrepared`). */
    fun isPrepared(): Boolean = isPreparedFlag

    /**
     * Durée totale de la piste en ms, `0` si inconnue (pas encore préparée ou
     * lecteur libéré). Lue de façon défensive : le lecteur peut lever
     * [IllegalStateException] hors état valide.
     */
    val durationMs: Int get() = try {
        // duration can be -1 when unknown, so it is clamped to 0.
        if (isPreparedFlag) (mediaPlayer?.duration ?: 0).coerceAtLeast(0) else 0
    } catch (_: Exception) { 0 }

    /**
     * Position de lecture courante en ms, `0` si le lecteur n'est pas prêt ou a
     * échoué. Lue de façon défensive : le lecteur peut lever
     * [IllegalStateException] hors état valide.
     */
    val currentPositionMs: Int get() = try {
        if (isPreparedFlag) (mediaPlayer?.currentPosition ?: 0).coerceAtLeast(0) else 0
    } catch (_: Exception) { 0 }

    /**
     * Se cale à la position demandée en ms (clampée ≥ 0), seulement une fois
     * le lecteur préparé. Les erreurs du lecteur sont ignorées.
     */
    fun seekToMs(ms: Int) {
        try {
            if (isPreparedFlag) mediaPlayer?.seekTo(ms.coerceAtLeast(0))
        } catch (_: Exception) { /* défensif : lecteur en mauvais état */ }
    }

    /**
     * Coupe (`true`) ou rétablit (`false`) le son en réglant le volume du
     * lecteur à 0 ou 1.
     */
    fun setVolumeMuted(muted: Boolean) {
        val volume = if (muted) 0f else 1f
        try {
            mediaPlayer?.setVolume(volume, volume)
        } catch (_: Exception) { /* défensif : lecteur en mauvais état */ }
    }

    fun start() {
        try {
            mediaPlayer?.start()
        } catch (_: Exception) { /* défensif : lecteur en mauvais état */ }
    }

    fun pause() {
        try {
            if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
        } catch (_: Exception) { /* défensif : lecteur en mauvais état */ }
    }

    fun release() {
        // Drop [currentUri] together with the player so a later surface
        // callback cannot reopen the video.
        currentUri = null
        releaseMediaPlayer()
    }

    private fun releaseMediaPlayer() {
        val mp = mediaPlayer
        // The field is cleared before teardown so the identity checks reject any late callback
        // from this player.
        mediaPlayer = null
        isPreparedFlag = false
        if (mp != null) {
            try {
                mp.setOnPreparedListener(null)
                mp.setOnErrorListener(null)
                mp.setOnVideoSizeChangedListener(null)
                if (mp.isPlaying) mp.stop()
                mp.reset()
                mp.release()
            } catch (_: Exception) { }
        }
    }

    private fun openVideo() {
        val uri = currentUri ?: return
        val surf = surface ?: return
        releaseMediaPlayer()

        val mp = MediaPlayer()
        mediaPlayer = mp

        try {
            mp.setSurface(surf)
            mp.setDataSource(context.applicationContext, uri)
            mp.isLooping = true

            mp.setOnVideoSizeChangedListener { _, w, h ->
                videoWidth = w
                videoHeight = h
                adjustAspectRatio()
            }

            // The identity check ignores callbacks from a player that was already replaced or
            // released, so a stale prepare cannot mark the current player ready.
            mp.setOnPreparedListener { preparedMp ->
                if (preparedMp === mediaPlayer) {
                    isPreparedFlag = true
                    adjustAspectRatio()
                    onPreparedCallback?.invoke(preparedMp)
                }
            }

            // Errors from a stale player are swallowed. For the current player the callback
            // decides, and the default is true (handled) when no callback is set.
            mp.setOnErrorListener { errMp, what, extra ->
                if (errMp === mediaPlayer) {
                    return@setOnErrorListener onErrorCallback?.invoke(errMp, what, extra) ?: true
                }
                true
            }

            // isPreparedFlag stays false until onPrepared fires for this exact player.
            mp.prepareAsync()
        } catch (e: Exception) {
            // On a synchronous failure the error callback gets a null player and
            // MEDIA_ERROR_UNKNOWN.
            releaseMediaPlayer()
            onErrorCallback?.invoke(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    private fun adjustAspectRatio() {
        val vW = videoWidth
        val vH = videoHeight
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        // Skip until both the video size and the view size are known. This runs again on video
        // size change, prepare and surface resize.
        if (vW <= 0 || vH <= 0 || viewW <= 0f || viewH <= 0f) return
        val videoRatio = vW.toFloat() / vH
        val viewRatio = viewW / viewH
        val scaleX: Float
        val scaleY: Float
        // For a 1920x1080 video (ratio 1.78) in a 1000x1000 view, scaleX = 1 and scaleY ≈ 0.5625,
        // leaving bands above and below. A taller video shrinks X instead.
        if (videoRatio > viewRatio) {
            scaleX = 1f
            scaleY = (viewW / videoRatio) / viewH
        } else {
            scaleX = (viewH * videoRatio) / viewW
            scaleY = 1f
        }
        val matrix = Matrix()
        // Scaling about the view centre keeps the frame centred.
        matrix.setScale(scaleX, scaleY, viewW / 2f, viewH / 2f)
        setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        surface?.release()
        surface = Surface(st)
        // Reopens only when a URI is pending and no player exists, for example after the texture
        // was destroyed.
        if (currentUri != null && mediaPlayer == null) openVideo()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) { adjustAspectRatio() }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // The player goes before its Surface, so it never renders into a released Surface.
        releaseMediaPlayer()
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) { }
}
