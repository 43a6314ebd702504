package com.alvitra.app

import android.content.Context

/** Downloads the video behind rawUrl if it isn't stored yet. */
internal fun downloadPlayableVideo(context: Context, rawUrl: String) {
    // Application context, so the download holds no Activity or view context.
    OfflineStore.downloadVideoIfNeeded(context.applicationContext, rawUrl)
}
