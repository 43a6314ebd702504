/*
 * Holds video settings with defaults: 480x640 at 20 fps, 320 kbps.
 */
package com.alvitra.app

data class LiveVideoProfile(
    val max_bitrate_kbps: Int = 320,
    val width: Int = 480,
    val height: Int = 640,
    val fps: Int = 20,
)
