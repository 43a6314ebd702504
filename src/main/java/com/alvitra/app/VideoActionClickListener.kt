/*
 * Click handler that forwards the clicked view and its captured state to
 * OfflineStore.onVideoButtonClick. The Ref boxes are shared holders, so any change made through
 * them stays visible to later clicks.
 */
package com.alvitra.app

import android.content.Context
import android.view.View
import android.widget.VideoView
import kotlin.jvm.internal.Ref

internal class VideoActionClickListener(
    private val started: Ref.BooleanRef,
    private val wantsPlay: Ref.BooleanRef,
    private val btnRef: Ref.ObjectRef<*>,
    private val context: Context,
    private val playerRef: Ref.ObjectRef<*>,
    private val videoView: VideoView,
    private val url: String,
    private val listener: View.OnClickListener
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The wrapped listener is passed along too; this class adds no logic of its own.
        OfflineStore.onVideoButtonClick(started, wantsPlay, btnRef, context, playerRef, videoView, url, listener, view)
    }
}
