/*
 * Treats seek bar progress as thousandths of the video duration. Dragging only previews the target
 * time in timeTv, and the real seek happens on release. isSeeking stays true from touch start to
 * release; VideoTickerRunnable checks that flag before overwriting the label and bar.
 */
package com.alvitra.app

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class VideoSeekBarListener(
    private val videoView: InlineVideoView,
    private val timeTv: TextView,
    private val isSeeking: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code is ignored, so only drags change the label.
        if (fromUser) {
            val dur = videoView.durationMs
            // Skipped until durationMs is positive, so nothing maps against an unknown length.
            if (dur > 0) {
                // This is multiplied as Long because 1000 times a duration beyond about 35.8
                // minutes overflows Int. For example, progress 250 on a 200000 ms video gives
                // 50000 ms.
                val targetMs = (progress.toLong() * dur / 1000L).toInt()
                timeTv.text = OfflineStore.formatTimeMs(targetMs)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) { isSeeking.element = true }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        isSeeking.element = false
        val dur = videoView.durationMs
        if (dur > 0 && seekBar != null) {
            val targetMs = (seekBar.progress.toLong() * dur / 1000L).toInt()
            // The seek happens only here, using the same mapping as the preview.
            videoView.seekToMs(targetMs)
            timeTv.text = OfflineStore.formatTimeMs(targetMs)
        }
    }
}
