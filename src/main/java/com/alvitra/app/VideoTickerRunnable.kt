/*
 * Periodic UI ticker that copies the playback position into timeTv and the seek bar. It reposts
 * itself on OfflineStore.mainHandler every 250 ms while the video plays. It stops once playback
 * stops or the view detaches, so it must be posted again to resume.
 */
package com.alvitra.app

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class VideoTickerRunnable(
    private val videoView: InlineVideoView,
    private val isSeeking: Ref.BooleanRef,
    private val timeTv: TextView,
    private val seekBar: SeekBar
) : Runnable {
    override fun run() {
        // A detached view ends the loop without reposting.
        if (!videoView.isAttachedToWindow) return
        val pos = videoView.currentPositionMs
        val dur = videoView.durationMs
        // Updates are skipped during a drag, so the thumb and label don't jump back.
        if (!isSeeking.element) {
            timeTv.text = OfflineStore.formatTimeMs(pos)
            // For example, pos 30000 of dur 120000 gives 250, and coerceIn clamps overshoot to
            // 1000.
            if (dur > 0) seekBar.progress = ((pos * 1000L / dur).toInt()).coerceIn(0, 1000)
        }
        if (videoView.isPlaying()) OfflineStore.mainHandler.postDelayed(this, 250L)
    }
}
