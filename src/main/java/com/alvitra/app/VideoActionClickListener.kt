package com.alvitra.app

import android.content.Context
import android.view.View
import android.widget.VideoView
import kotlin.jvm.internal.Ref

internal class VideoActionClickListener(
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val refA: Ref.ObjectRef<*>,
    private val context: Context,
    private val refB: Ref.ObjectRef<*>,
    private val videoView: VideoView,
    private val url: String,
    private val listener: View.OnClickListener
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Passes the click, plus every ref captured at setup, to OfflineStore.onVideoButtonClick.
        OfflineStore.onVideoButtonClick(flagA, flagB, refA, context, refB, videoView, url, listener, view)
    }
}
