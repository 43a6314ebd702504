/*
 * Synthesizes a short gift jingle in memory and plays it on a new daemon thread for each call.
 * playGiftFanfare picks a frequency list by tier and mixes decaying sine notes into one 16-bit
 * mono buffer. It plays that buffer through a static AudioTrack, then releases the track after
 * waiting out its length. isMuted is checked only when a call starts, so a sound already playing
 * keeps going.
 */
package com.alvitra.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Canlı yayın oda içi tasarlanmış SFX. */
object LiveAudioEffects {
    @Volatile
    var isMuted: Boolean = false

    /** Hediye seviyesine göre kısa bir "fanfare" çalar. */
    fun playGiftFanfare(tier: String) {
        if (isMuted) return
        // Tiers share three lists (warm/super, epic/royal, legendary/mega); any other string gets
        // the two-frequency default.
        val freqs = when (tier) {
            "warm" -> doubleArrayOf(587.33, 739.99, 880.0)
            "epic" -> doubleArrayOf(523.25, 659.25, 783.99, 1046.5)
            "legendary" -> doubleArrayOf(523.25, 659.25, 783.99, 1046.5, 1318.5)
            "super" -> doubleArrayOf(587.33, 739.99, 880.0)
            "royal" -> doubleArrayOf(523.25, 659.25, 783.99, 1046.5)
            "mega" -> doubleArrayOf(523.25, 659.25, 783.99, 1046.5, 1318.5)
            else -> doubleArrayOf(659.25, 880.0)
        }
        thread(isDaemon = true) {
            val sampleRate = 22050
            val noteMs = 130
            val tailMs = 220
            try {
                val noteSamples = sampleRate * noteMs / 1000
                // At 22050 Hz a note slot is 2866 samples and the tail 4851, so a three-note list
                // gives 13449 samples.
                val totalSamples = noteSamples * freqs.size + (sampleRate * tailMs / 1000)
                val pcm = ShortArray(totalSamples)
                for (n in freqs.indices) {
                    val start = n * noteSamples
                    val f = freqs[n]
                    // Each note rings for 7056 samples, longer than its 2866-sample slot, so notes
                    // overlap; overlapping samples are summed and clamped to the 16-bit range.
                    val len = sampleRate * 320 / 1000
                    for (i in 0 until len) {
                        val idx = start + i
                        if (idx >= totalSamples) break
                        val t = i.toDouble() / sampleRate
                        val envI = exp(-t * 7.5)
                        val v = (sin(2.0 * PI * f * t) * envI * 0.35)
                        val s = (pcm[idx] + (32767 * v).toInt()).coerceIn(-32768, 32767)
                        pcm[idx] = s.toShort()
                    }
                }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                track.write(pcm, 0, pcm.size)
                track.play()
                // MODE_STATIC play does not block, so the thread sleeps for the buffer length plus
                // 120 ms (729 ms for three notes) before stopping and releasing; any exception
                // means silence.
                Thread.sleep((totalSamples * 1000L / sampleRate) + 120L)
                track.stop()
                track.release()
            } catch (e: Exception) {
            }
        }
    }
}
